/*
 * Carries a blog post's PageState and an Assignment passed in. Unlike BlogPostAssignEvent it takes
 * com.brineren.workflow.model.Assignment, does not implement AssignEvent and keeps the inherited
 * toString.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.model.Assignment;

/**
 * Event fired when a page is unassigned.
 */
public class BlogPostUnassignEvent extends BlogPostEvent implements StateEvent, ContentUnassignEvent {
    private final PageState pageState;
    private final Assignment assignment;

    public BlogPostUnassignEvent(Object src, BlogPost blogPost, PageState pageState, Assignment assignment) {
        super(src, blogPost);
        this.pageState = pageState;
        this.assignment = assignment;
    }

    /**
     * Returns the page state as the Assignable, the same as BlogPostAssignEvent does.
     */
    public Assignable getAssignable() {
        return pageState;
    }

    @Override
    public PageState getState() {
        return pageState;
    }

    @Override
    public Assignment getAssignment() {
        return assignment;
    }
}
