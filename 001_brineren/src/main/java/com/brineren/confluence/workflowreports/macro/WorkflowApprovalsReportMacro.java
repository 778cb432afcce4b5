/*
 * Renders the workflow approvals report macro, interactive or exported, along the same path as the
 * actions report. Here the parameters are held in a local variable, so the filters come from the
 * base-class helpers. Options and filters become CQL and JSON context entries, and an isPreview
 * flag marks preview rendering. The output type chooses between the export template with
 * manager-built rows and the interactive template.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.ApprovalsMacroParameters;
import com.brineren.confluence.workflowreports.manager.approvals.WorkflowApprovalsReportManager;
import com.brineren.confluence.workflowreports.model.ExportWorkflowApprovalReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowApprovalsReportFiltersJsonPresenter;
import com.brineren.confluence.workflowreports.model.presenter.WorkflowApprovalsReportOptionsCqlPresenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkflowApprovalsReportMacro extends BaseWorkflowReportMacro {
    private static final String APPROVALS_TEMPLATE = "/templates/reports/macros/approvals-report-macro.vm";
    private static final String EXPORT_APPROVALS_TEMPLATE = "/templates/reports/macros/export-approvals-report-macro.vm";

    private WorkflowApprovalsReportManager workflowApprovalsReportManager;

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        ApprovalsMacroParameters options = new ApprovalsMacroParameters(parameters, renderContext, workflowsFeatureManager, userAccessor, pageManager);
        WorkflowApprovalsReportOptions approvalsReportOptions = options.getWorkflowApprovalsReportOptions();
        WorkflowReportFilters approvalsReportFilters = buildReportFilters(options.getWorkflowApprovalsReportOptions());
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.putAll(new WorkflowApprovalsReportOptionsCqlPresenter(approvalsReportOptions, objectMapper).present());
        contextMap.putAll(new WorkflowApprovalsReportFiltersJsonPresenter(approvalsReportFilters, objectMapper).present());
        contextMap.put("currentSpaceKey", getCurrentSpaceKey(renderContext));
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        // Computed before a send-email parameter can switch the output type to email, so it
        // reflects the original output type.
        contextMap.put("isPreview", "preview".equals(renderContext.getOutputType()));

        if (Boolean.parseBoolean((String) renderContext.getParam(SEND_EMAIL_MACRO))) {
            renderContext.setOutputType("email");
        }
        switch (renderContext.getOutputType()) {
            case "email":
            case "pdf":
            case "word":
            case "html_export":
                // For export outputs, entries come from the approvals manager and columns come
                // from the options.
                return renderExportApprovalsReportTemplate(approvalsReportOptions, contextMap);
            case "preview":
            case "display":
                return renderTemplate(contextMap, APPROVALS_TEMPLATE);
            // Any other output type renders nothing.
            default:
                return null;
        }
    }

    private String renderExportApprovalsReportTemplate(WorkflowApprovalsReportOptions options, Map<String, Object> contextMap) throws MacroException {
        Map<String, Object> renderMap = new HashMap<>();
        // Splitting with limit -1 keeps trailing empty entries, and every space is removed, so
        // "approver, due date," becomes ["approver", "duedate", ""].
        List<String> columnsToShow = Stream.of(options.getColumnsToShow().split(",", -1))
                .map(column -> column.replace(" ", ""))
                .collect(Collectors.toList());
        List<ExportWorkflowApprovalReportEntry> reportEntries = workflowApprovalsReportManager.createReport(options, contextMap);
        renderMap.put("exportReport", reportEntries);
        renderMap.put("columnsToShow", columnsToShow);
        return renderTemplate(renderMap, EXPORT_APPROVALS_TEMPLATE);
    }

    public void setWorkflowApprovalsReportManager(WorkflowApprovalsReportManager workflowApprovalsReportManager) {
        this.workflowApprovalsReportManager = workflowApprovalsReportManager;
    }
}
