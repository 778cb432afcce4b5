/*
 * Carries a blog post's PageState together with an Assignment made on it, and exposes that state
 * both as the Assignable and as the event state. The blog post is handed to the BlogPostEvent
 * superclass, and toString prints it as the content.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.AssignEvent;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.workflow.event.ContentAssignEvent;

/**
 * Event fired when a page is assigned.
 */
public class BlogPostAssignEvent extends BlogPostEvent implements AssignEvent, StateEvent, ContentAssignEvent {
    private final PageState pageState;
    private final Assignment assignment;

    public BlogPostAssignEvent(Object src, BlogPost blogPost, PageState pageState, Assignment assignment) {
        super(src,blogPost);
        this.pageState = pageState;
        this.assignment = assignment;
    }


    @Override
    public Assignable getAssignable() {
        return pageState;
    }

    @Override
    public Assignment getAssignment() {
        return assignment;
    }

    @Override
    public PageState getState() {
        return pageState;
    }

    @Override
    public String toString() {
        // Takes the date from the assignment rather than the state, and returns an empty string
        // when the assignment or the content is null.
        if(assignment!=null && getContent() !=null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
            sb.append(" ").append(assignment);
            return sb.toString();
        }
        return "";
    }
}
