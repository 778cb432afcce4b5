/*
 * Adds the StateChangeReason of an override to a blog post state transition; everything else,
 * including toString, comes from BlogPostStateTransitionEvent.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

/**
 * Event indicating a pages state is changed due to an override.
 */
public class BlogPostStateTransitionOverrideEvent extends BlogPostStateTransitionEvent implements WorkflowEvent {
    private final StateChangeReason reason;

    public BlogPostStateTransitionOverrideEvent(Object src, BlogPost blogPost, PageState oldState, PageState newState, StateChangeReason reason) {
        // The old and new states pass straight to the superclass.
        super(src, blogPost, oldState, newState);
        this.reason = reason;
    }

    public StateChangeReason getReason() {
        return reason;
    }
}
