package com.brineren.confluence.workflowreports;

import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import org.randombits.confluence.support.MacroInfo;

/**
 * The legacy search report of pages by workflow state, used by the reporting plugin's workflow query (reached by class
 * name from {@code ipc.WorkflowReporterMacroDelegate}).
 */
public interface WorkflowReportManager {

    /**
     * The report options of a macro's parameters, read in the macro's page context.
     */
    WorkflowReportOptions makeOptions(MacroInfo macroInfo);

    /**
     * The page of the report's pages that the pagination asks for.
     */
    WorkflowReport createReport(WorkflowReportOptions options, PaginationSupport<?> paginationSupport);
}
