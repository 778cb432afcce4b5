/*
 * Record of one approver's rejection of a page's approval; unlike the approve event, it is not an
 * ApprovalApprovedEvent. WorkflowEventListener.approval receives it as an InternalApprovalEvent
 * and hands it to StateHandler.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

/**
 * A user rejected an approval of the page's current state.
 */
public class PageApprovalRejectEvent extends PageEvent implements InternalApprovalEvent {
    private final PageState state;
    private final ApprovalCheck approvalCheck;
    private final boolean partial;

    public PageApprovalRejectEvent(Object src, Page page, PageState state, ApprovalCheck approvalCheck, boolean partial) {
        // src is whoever raised the event; the page is its content.
        super(src, page);
        this.state = state;
        this.approvalCheck = approvalCheck;
        this.partial = partial;
    }

    @Override
    public AbstractPage getAbstractPage() {
        return getPage();
    }

    @Override
    public PageState getState() {
        return state;
    }

    @Override
    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    /**
     * Stored as given; nothing here derives it from the check.
     */
    @Override
    public boolean isPartial() {
        return partial;
    }
}
