package com.brineren.confluence.workflowreports.manager.stats;

import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReport;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;

/**
 * Counts the pages with a workflow the options select, by state and by workflow.
 */
public interface DocumentStatsReportManager {
    DocumentStatsReport createReport(DocumentStatsReportOptions options);
}
