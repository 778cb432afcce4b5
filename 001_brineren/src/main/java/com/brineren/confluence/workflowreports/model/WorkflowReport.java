package com.brineren.confluence.workflowreports.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a legacy workflow report: its entries, in report order.
 */
public class WorkflowReport {

    private final List<WorkflowReportEntry> entries;

    public WorkflowReport(List<WorkflowReportEntry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public List<WorkflowReportEntry> getEntries() {
        return entries;
    }
}
