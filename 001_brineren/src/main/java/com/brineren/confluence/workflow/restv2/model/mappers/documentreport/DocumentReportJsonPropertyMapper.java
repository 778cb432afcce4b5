package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

/**
 * Copies what a JSON content property of a page holds into the page's document report row; properties of other keys
 * are left alone.
 */
public interface DocumentReportJsonPropertyMapper {
    void map(String key, String json, WorkflowsReportData workflowsReportData);
}
