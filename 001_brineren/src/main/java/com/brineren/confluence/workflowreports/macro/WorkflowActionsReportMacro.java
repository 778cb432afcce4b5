/*
 * Renders the workflow actions report macro, either as an interactive page view or as a static
 * export. Parameters are parsed into ActionsMacroParameters held in a field, and report options
 * plus state and workflow filters are derived from it. Presenters turn both into CQL and JSON
 * entries of a Velocity context. The render context's output type then picks the template:
 * export-style outputs get rows from the actions report manager, and page views get the
 * interactive template.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;
import com.brineren.confluence.workflowreports.macro.parameter.ActionsMacroParameters;
import com.brineren.confluence.workflowreports.manager.actions.WorkflowActionsReportManager;
import com.brineren.confluence.workflowreports.model.ExportWorkflowActionsReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowActionsReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowActionsReportOptionsCqlPresenter;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowActionsReportMacro extends BaseWorkflowReportMacro {

    private static final String ACTIONS_TEMPLATE = "/templates/reports/macros/actions-report-macro.vm";
    private static final String EXPORT_ACTIONS_TEMPLATE = "/templates/reports/macros/export-actions-report-macro.vm";
    /**
     * The export column set is fixed here, whereas the approvals report reads its columns from its
     * options.
     */
    private static List<String> COLUMNSTOSHOW = Arrays.asList("action", "assignedby", "assignmentdate", "duedate", "appearson");

    /**
     * Written on every execute and read by the filter helpers below, so it is instance state
     * shared across renders.
     */
    protected ActionsMacroParameters options;
    private WorkflowActionsReportManager workflowActionsReportManager;

    public WorkflowActionsReportMacro() {
    }

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        WorkflowActionsReportOptions actionsReportOptions;
        WorkflowReportFilters actionsReportFilters;
        // Holding the lock keeps the assignment of options together with the filter lookups that
        // read it, so another render cannot replace options between the two steps.
        synchronized (this) {
            options = new ActionsMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
            actionsReportOptions = options.getWorkflowActionsReportOptions();
            actionsReportFilters = buildReportFilters();
        }
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowActionsReportOptionsCqlPresenter(actionsReportOptions, objectMapper).present());
        contextMap.putAll(new WorkflowActionsReportFiltersJsonPresenter(actionsReportFilters, objectMapper).present());

        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        // parseBoolean returns false for null or anything other than "true" (ignoring case), so
        // only an explicit true forces email output.
        if(Boolean.parseBoolean((String) renderContext.getParam(SEND_EMAIL_MACRO))){
            renderContext.setOutputType("email");
        }
        // Email, PDF, Word and HTML export produce static rows, while preview and display use the
        // interactive template. Any other output type renders nothing and returns null.
        switch (renderContext.getOutputType()) {
            case "email":
            case "pdf":
            case "word":
            case "html_export":
                return renderExportActionsReportTemplate(actionsReportOptions, contextMap);
            case "preview":
            case "display":
                return renderTemplate(contextMap, ACTIONS_TEMPLATE);
            default:
                return null;
        }
    }

    /**
     * Follows the same filter rules as the base class, but reads them from the options field
     * rather than from an argument, which is why it runs inside the lock.
     */
    private WorkflowReportFilters buildReportFilters() {
        List<String> states = getReportStatesFilter();
        List<RestSpaceReportFilterWorkflow> workflows = getReportWorkflowFilter();
        return new WorkflowReportFilters(states, workflows);
    }

    /**
     * Empty unless the report covers a single space.
     */
    protected List<String> getReportStatesFilter() {
        List<String> spaceStates = new ArrayList<>();
        if (options.getWorkflowActionsReportOptions().isSingleSpace()) {
            spaceStates.addAll(approvalsSearchService.getSpaceStates(options.getWorkflowActionsReportOptions().getFirstSpaceKey()));
        }
        return spaceStates;
    }

    /**
     * Includes only the active workflows of the single reported space, and only when the full or
     * lite workflows app is present.
     */
    protected List<RestSpaceReportFilterWorkflow> getReportWorkflowFilter() {
        List<RestSpaceReportFilterWorkflow> restWorkflows = new ArrayList<>();
        if (workflowsFeatureManager.isWorkflowsApp() || workflowsFeatureManager.isWorkflowsLiteApp()) {
            List<Workflow> workflows = new ArrayList<>();
            if (options.getWorkflowActionsReportOptions().isSingleSpace()) {
                workflows.addAll(workflowService.getWorkflows(options.getWorkflowActionsReportOptions().getFirstSpaceKey()));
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

    private String renderExportActionsReportTemplate(WorkflowActionsReportOptions options, Map<String, Object> contextMap) throws MacroException {
        Map<String, Object> renderMap = new HashMap<>();
        // The manager receives the already filled context map along with the options, and builds
        // the export rows from them.
        List<ExportWorkflowActionsReportEntry> reportEntries = workflowActionsReportManager.createReport(options, contextMap);
        renderMap.put("exportReport", reportEntries);
        renderMap.put("columnsToShow", COLUMNSTOSHOW);
        return renderTemplate(renderMap, EXPORT_ACTIONS_TEMPLATE);
    }

    public void setWorkflowActionsReportManager(WorkflowActionsReportManager workflowActionsReportManager) {
        this.workflowActionsReportManager = workflowActionsReportManager;
    }

}
