/*
 * Record of one approver's approval of a blog post, with the state and approval check it applied
 * to. As a BlogPostEvent and an InternalApprovalEvent, it reaches WorkflowEventListener.approval,
 * which passes it to StateHandler before triggers and transitions run.
 */
package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;

/**
 * A user approved an approval of the blog post's current state.
 */
public class BlogPostApprovalApproveEvent extends BlogPostEvent implements InternalApprovalEvent, ApprovalApprovedEvent {
    private final PageState state;
    private final ApprovalCheck approvalCheck;
    private final boolean partial;

    public BlogPostApprovalApproveEvent(Object src, BlogPost blogPost, PageState state, ApprovalCheck approvalCheck, boolean partial) {
        // The src argument is only the event's source; the blog post becomes the content that
        // getBlogPost returns.
        super(src, blogPost);
        this.state = state;
        this.approvalCheck = approvalCheck;
        this.partial = partial;
    }

    /**
     * Widened to AbstractPage so page events and blog post events are handled alike.
     */
    @Override
    public AbstractPage getAbstractPage() {
        return getBlogPost();
    }

    @Override
    public PageState getState() {
        return state;
    }

    @Override
    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    @Override
    public boolean isPartial() {
        return partial;
    }
}
