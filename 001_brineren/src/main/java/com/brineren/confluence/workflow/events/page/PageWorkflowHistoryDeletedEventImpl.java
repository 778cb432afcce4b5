package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;

/**
 * The workflow history (states, approvals, tasks) of the page was deleted. The page is the
 * event's source.
 */
public class PageWorkflowHistoryDeletedEventImpl extends PageEvent {
    public PageWorkflowHistoryDeletedEventImpl(Page page) {
        super(page, page);
    }
}
