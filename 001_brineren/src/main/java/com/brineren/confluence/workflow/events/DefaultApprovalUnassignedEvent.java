/*
 * Records that an approver's assignment was removed from an approval of a page's state. Unlike the
 * assigned and decision events, it extends plain ContentEvent and holds the page itself, so one
 * class serves both pages and blog posts.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

/**
 * A user's assignment to an approval of the content's current state was removed. The removed
 * assignment is the approval check's current one.
 */
public class DefaultApprovalUnassignedEvent extends ContentEvent {
    private final AbstractPage page;
    private final PageState pageState;
    private final ApprovalCheck approvalCheck;

    public DefaultApprovalUnassignedEvent(Object src, AbstractPage page, PageState pageState, ApprovalCheck approvalCheck) {
        // Only the source goes to ContentEvent; the page is kept here and returned by both
        // getContent and getAbstractPage.
        super(src);
        this.page = page;
        this.pageState = pageState;
        this.approvalCheck = approvalCheck;
    }

    public AbstractPage getAbstractPage() {
        return page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    public PageState getPageState() {
        return pageState;
    }

    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }
}
