package com.brineren.confluence.workflow.events.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.workflow.model.Workflow;

/**
 * The page was given its own workflow. The page is the event's source.
 */
public class PageWorkflowAddedEventImpl extends PageEvent {
    private final Workflow workflow;

    public PageWorkflowAddedEventImpl(Page page, Workflow workflow) {
        super(page, page);
        this.workflow = workflow;
    }

    /**
     * @return The page's workflow as it was saved
     */
    public Workflow getWorkflow() {
        return workflow;
    }
}
