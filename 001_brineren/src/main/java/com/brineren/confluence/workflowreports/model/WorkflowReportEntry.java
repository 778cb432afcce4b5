/*
 * Holds one page of a legacy workflow report; the page is set once, at construction, and is never
 * replaced.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * One page of a legacy workflow report.
 */
public class WorkflowReportEntry {

    private final ContentEntityObject page;

    public WorkflowReportEntry(ContentEntityObject page) {
        this.page = page;
    }

    public ContentEntityObject getPage() {
        return page;
    }
}
