/*
 * Records that a user was assigned to an approval of a blog post's state. It implements StateEvent
 * but not InternalApprovalEvent, so WorkflowEventListener's approval method never receives it.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.brineren.workflow.model.Assignment;

/**
 * A user was assigned to an approval of the blog post's current state. The assignment is the
 * approval check's current one.
 */
public class BlogPostApprovalAssignedEvent extends BlogPostEvent implements StateEvent, ApprovalAssignedEvent {
    private final PageState state;
    private final ApprovalCheck approvalCheck;

    /**
     * The approval check must not be null: getAssignment and getApprovalName call methods on it
     * and would throw NullPointerException.
     */
    public BlogPostApprovalAssignedEvent(Object src, BlogPost blogPost, PageState state, ApprovalCheck approvalCheck) {
        super(src, blogPost);
        this.state = state;
        this.approvalCheck = approvalCheck;
    }

    public AbstractPage getAbstractPage() {
        return getBlogPost();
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
