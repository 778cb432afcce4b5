/*
 * Gives the workflow report macros a shared base. The editor-facing execute hands off to the
 * render-context execute that each subclass implements. Helper methods turn report options into
 * the state and workflow filter lists that subclasses pass to their presenters. Collaborators
 * arrive through setters, and the page manager and user accessor are imported as platform
 * components. One JSON mapper instance is shared by every render of a macro instance, and output
 * is declared inline with no body.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflowreports.model.CommonWorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.workflow.model.Workflow;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseWorkflowReportMacro extends NoBodyBaseMacro implements Macro {

    /**
     * Render-context parameter name; subclasses treat a value of "true" as a request to switch the
     * output type to email.
     */
    public static final String SEND_EMAIL_MACRO = "send-email";

    protected AdhocWorkflowsLicenseManager licenseManager;
    protected WorkflowsFeatureManager workflowsFeatureManager;
    protected ApprovalsSearchService approvalsSearchService;
    protected WorkflowService workflowService;

    @ComponentImport
    protected PageManager pageManager;
    @ComponentImport
    protected UserAccessor userAccessor;

    /**
     * Reused by subclasses for each CQL and JSON presenter they build.
     */
    protected final ObjectMapper objectMapper = new ObjectMapper();

    public BaseWorkflowReportMacro() {
    }

    @Override
    public String execute(Map<String, String> parameters, String s, ConversionContext conversionContext) throws MacroExecutionException {
        try {
            return execute(parameters, conversionContext.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Returns null unless the render context is a PageContext with a non-null page context;
     * callers put the result straight into the template context as the current space key.
     */
    public String getCurrentSpaceKey(RenderContext renderContext) throws MacroException {
        if (renderContext instanceof PageContext && getPageContext(renderContext) != null) {
            return getPageContext(renderContext).getSpaceKey();
        }
        return null;
    }

    /**
     * Combines the two filter lists; both come back empty when the options do not cover exactly
     * one space, so templates receive empty lists rather than null.
     */
    WorkflowReportFilters buildReportFilters(CommonWorkflowReportOptions options) {
        List<String> states = getReportFilter(options);
        List<RestSpaceReportFilterWorkflow> workflows = getReportWorkflowFilter(options);
        return new WorkflowReportFilters(states, workflows);
    }

    /**
     * Space states are looked up only for a single-space report, keyed by its first space key;
     * otherwise the list stays empty.
     */
    protected List<String> getReportFilter(CommonWorkflowReportOptions options) {
        List<String> spaceStates = new ArrayList<>();
        if (options.isSingleSpace()) {
            spaceStates.addAll(approvalsSearchService.getSpaceStates(options.getFirstSpaceKey()));
        }
        return spaceStates;
    }

    /**
     * Filters are built only when the full or lite workflows app is active and the report covers a
     * single space. Inactive workflows are dropped, and each remaining one contributes its name
     * and its state names.
     */
    protected List<RestSpaceReportFilterWorkflow> getReportWorkflowFilter(CommonWorkflowReportOptions options) {
        List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<>();
        if (workflowsFeatureManager.isWorkflowsApp() || workflowsFeatureManager.isWorkflowsLiteApp()) {
            List<Workflow> workflows = new ArrayList<>();
            if (options.isSingleSpace()) {
                workflows.addAll(workflowService.getWorkflows(options.getFirstSpaceKey()));
            }
            for (Workflow workflow : workflows) {
                if (workflow.isActive()) {
                    RestSpaceReportFilterWorkflow restWorkflow = new RestSpaceReportFilterWorkflow();
                    restWorkflow.name = workflow.getName();
                    restWorkflow.states = workflow.getStateNames();
                    restWorkflows.add(restWorkflow);
                }
            }
        }

        return restWorkflows;
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    /**
     * Inline, bodiless output matches the no-body base and lets the report sit inside page text.
     */
    public boolean isInline() {
        return true;
    }

    public BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void setApprovalsSearchService(ApprovalsSearchService approvalsSearchService) {
        this.approvalsSearchService = approvalsSearchService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }
}
