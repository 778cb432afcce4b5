/*
 * Contract for building the workflow approvals export: it takes the report options and the request
 * parameters and returns one row per approval.
 */
package com.brineren.confluence.workflowreports.manager.approvals;

import com.brineren.confluence.workflowreports.model.ExportWorkflowApprovalReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;

import java.util.List;
import java.util.Map;

public interface WorkflowApprovalsReportManager {
    List<ExportWorkflowApprovalReportEntry> createReport(WorkflowApprovalsReportOptions options, Map<String, Object> parameters);
}
