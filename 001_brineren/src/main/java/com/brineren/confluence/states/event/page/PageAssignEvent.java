/*
 * Carries a page, its new workflow state and the assignment given in that state to listeners.
 * StateManager.setState publishes it after the transition and closed events, only when the new
 * state has a last assignment and the content is a Page.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.AssignEvent;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.workflow.event.ContentAssignEvent;

/**
 * Event fired when a page is assigned in its new state.
 */
public class PageAssignEvent extends PageEvent implements AssignEvent, StateEvent, ContentAssignEvent {
    private final PageState pageState;
    private final Assignment assignment;

    public PageAssignEvent(Object src, Page page, PageState pageState, Assignment assignment) {
        super(src, page);
        this.pageState = pageState;
        this.assignment = assignment;
    }

    /**
     * The page state is also the assignable, so getAssignable and getState return the same object.
     */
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
}
