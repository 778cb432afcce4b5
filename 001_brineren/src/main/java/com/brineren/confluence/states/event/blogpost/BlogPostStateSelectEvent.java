/*
 * Holds the state chosen for a blog post, a comment and an assignment, and the StateSelectEvent
 * accessors return each one unchanged.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

/**
 * A state was manually selected.
 */
public class BlogPostStateSelectEvent extends BlogPostEvent implements StateSelectEvent {
    private final State selectedState;
    private final Assignment assignment;
    private final String comment;

    /**
     * The comment argument comes before the assignment, unlike the field order, and none of the
     * values is checked for null.
     */
    public BlogPostStateSelectEvent(Object src, BlogPost blogPost, State selectedState, String comment, Assignment assignment) {
        super(src, blogPost);
        this.selectedState = selectedState;
        this.assignment = assignment;
        this.comment = comment;
    }

    @Override
    public State getSelectedState() {
        return selectedState;
    }

    @Override
    public Assignment getAssignment() {
        return assignment;
    }

    @Override
    public String getComment() {
        return comment;
    }
}
