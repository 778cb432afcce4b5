/*
 * Records that a user was assigned to an approval of a page's state. It implements StateEvent but
 * not InternalApprovalEvent, so WorkflowEventListener's approval method never receives it.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.brineren.workflow.model.Assignment;

/**
 * A user was assigned to an approval of the page's current state. The assignment is the
 * approval check's current one.
 */
public class PageApprovalAssignedEvent extends PageEvent implements StateEvent, ApprovalAssignedEvent {
    private final PageState state;
    private final ApprovalCheck approvalCheck;

    /**
     * The check must not be null: getAssignment and getApprovalName call methods on it.
     */
    public PageApprovalAssignedEvent(Object src, Page page, PageState state, ApprovalCheck approvalCheck) {
        super(src, page);
        this.state = state;
        this.approvalCheck = approvalCheck;
    }

    public AbstractPage getAbstractPage() {
        return getPage();
    }

    @Override
    public PageState getState() {
        return state;
    }

    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    /**
     * Read from the check on each call, not stored when the event was built.
     */
    @Override
    public Assignment getAssignment() {
        return approvalCheck.getCurrentAssignment();
    }

    /**
     * Delegates to the check, like getAssignment.
     */
    @Override
    public String getApprovalName() {
        return approvalCheck.getName();
    }
}
