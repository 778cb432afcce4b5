/*
 * Announces a page state transition caused by an override. The parent event holds the page and its
 * old and new state, and this event adds the reason for the change.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

/**
 * Event indicating a pages state is changed due to an override.
 */
public class PageStateTransitionOverrideEvent extends PageStateTransitionEvent implements WorkflowEvent {
    private final StateChangeReason reason;

    public PageStateTransitionOverrideEvent(Object src, Page page, PageState oldState, PageState newState, StateChangeReason reason) {
        super(src, page, oldState, newState);
        // The reason is kept as passed, null included.
        this.reason = reason;
    }

    public StateChangeReason getReason() {
        return reason;
    }
}
