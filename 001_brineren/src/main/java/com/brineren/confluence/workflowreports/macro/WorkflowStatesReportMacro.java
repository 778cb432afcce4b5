/*
 * Renders the workflow states report macro. The macro's parameters are read into states report
 * options, and two presenters turn them into template values: the options as CQL and the report
 * filters as JSON. The current space key and the license message are added, and the result is
 * rendered with the states template. Only the preview and display outputs render anything; every
 * other output type returns null.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.StateMacroParameters;
import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowStateReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowStateReportOptionsCqlPresenter;

import java.util.Map;

/**
 * Workflow states report: pages with their workflow state, in the columns and order asked for. It renders the
 * interactive report (display and preview); there is no server-side export of it, so other outputs render nothing.
 */
public class WorkflowStatesReportMacro extends BaseWorkflowReportMacro {

    private static final String STATES_TEMPLATE = "/templates/reports/macros/states-report-macro.vm";

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        // The parameters are parsed with the render context and the inherited feature manager,
        // user accessor and page manager, and the options are read from the result once, so both
        // presenters below see the same options.
        StateMacroParameters options = new StateMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
        WorkflowStatesReportOptions statesReportOptions = options.getWorkflowStatesReportOptions();
        // Starts from the default Velocity context; the presenters' maps are added afterwards with
        // putAll, so a key they share with the defaults takes the presenter's value.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowStateReportOptionsCqlPresenter(statesReportOptions, objectMapper).present());
        contextMap.putAll(new WorkflowStateReportFiltersJsonPresenter(buildReportFilters(statesReportOptions), objectMapper).present());
        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        // Output types are compared as exact strings, so any output type other than lower-case
        // preview or display falls to the default and returns null.
        switch (renderContext.getOutputType()) {
            case "preview":
            case "display":
                return renderTemplate(contextMap, STATES_TEMPLATE);
            default:
                return null;
        }
    }
}
