package com.brineren.confluence.workflow.restv2.model.documentreport;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the document report: one row per content found by the report's CQL, and where the page lies in all the
 * results (start, limit, rows on this page, rows in all).
 */
public class DocumentReport {

    private int start;
    private int limit;
    private int size;
    private int totalSize;
    private final List<WorkflowsReportData> workflowsReportList = new ArrayList<>();

    public List<WorkflowsReportData> getWorkflowsReportList() {
        return workflowsReportList;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
