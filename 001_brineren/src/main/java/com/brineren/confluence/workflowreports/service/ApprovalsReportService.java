package com.brineren.confluence.workflowreports.service;

import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

/**
 * The document report of the approvals report: the pages a CQL query finds, with their approvals.
 */
public interface ApprovalsReportService {
    DocumentReport generateDocumentReport(String cql, int start, int limit);
}
