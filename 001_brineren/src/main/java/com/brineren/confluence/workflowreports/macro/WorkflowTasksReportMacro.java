/*
 * Renders the workflow tasks report macro, which works like the states report with its own
 * parameters, options, presenters and template. The tasks parameters become tasks report options,
 * and the presenters add the options as CQL and the report filters as JSON to the Velocity
 * context. The current space key and the license message are added, and the tasks template is
 * rendered only for preview and display output.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.TasksMacroParameters;
import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowTasksReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowTasksReportOptionsCqlPresenter;

import java.util.Map;

/**
 * Workflow tasks report: pages with open tasks of the assignee. It renders the interactive report (display and
 * preview); there is no server-side export of it, so other outputs render nothing.
 */
public class WorkflowTasksReportMacro extends BaseWorkflowReportMacro {

    private static final String TASKS_TEMPLATE = "/templates/reports/macros/tasks-report-macro.vm";

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        // The tasks parameters are built from the same inherited accessors as the states report,
        // and the options are read from them once for both presenters.
        TasksMacroParameters options = new TasksMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
        WorkflowTasksReportOptions tasksReportOptions = options.getWorkflowReportOptions();
        // Presenter values are added after the defaults, so on a shared key the presenter's value
        // wins.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowTasksReportOptionsCqlPresenter(tasksReportOptions, objectMapper).present());
        contextMap.putAll(new WorkflowTasksReportFiltersJsonPresenter(buildReportFilters(tasksReportOptions), objectMapper).present());
        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        // Any other output type, compared case-sensitively, yields null instead of rendered
        // markup.
        switch (renderContext.getOutputType()) {
            case "preview":
            case "display":
                return renderTemplate(contextMap, TASKS_TEMPLATE);
            default:
                return null;
        }
    }
}
