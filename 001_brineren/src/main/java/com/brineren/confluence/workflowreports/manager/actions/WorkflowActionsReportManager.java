/*
 * Contract for building the workflow actions export: it takes the report options and the request
 * parameters and returns one row per action.
 */
package com.brineren.confluence.workflowreports.manager.actions;

import com.brineren.confluence.workflowreports.model.ExportWorkflowActionsReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;

import java.util.List;
import java.util.Map;

public interface WorkflowActionsReportManager {
    List<ExportWorkflowActionsReportEntry> createReport(WorkflowActionsReportOptions options, Map<String, Object> parameters);
}
