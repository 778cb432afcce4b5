package com.brineren.confluence.workflowreports.service;

import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

/**
 * The document report of the actions report: the pages a CQL query finds, each with the actions (approvals to decide,
 * tasks to complete) waiting for the current user.
 */
public interface ActionsReportService {
    DocumentReport generateDocumentReport(String cql, int start, int limit) throws WorkflowException;
}
