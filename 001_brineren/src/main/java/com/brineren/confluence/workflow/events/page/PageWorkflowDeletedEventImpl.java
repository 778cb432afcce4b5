package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.workflow.model.Workflow;

/**
 * The page had its own workflow removed. The page is the event's source.
 */
public class PageWorkflowDeletedEventImpl extends PageEvent {
    private final Workflow workflow;

    public PageWorkflowDeletedEventImpl(Page page, Workflow workflow) {
        super(page, page);
        this.workflow = workflow;
    }

    /**
     * @return The page's workflow; null when it could not be read
     */
    public Workflow getWorkflow() {
        return workflow;
    }
}
