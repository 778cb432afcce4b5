package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.workflow.event.WorkflowEvent;

/**
 * Marks the initialization of a states model transitioning a page into the initial state (i.e. the first state set for a given state Model)
 */
public class PageStateInitEvent extends PageStateTransitionEvent implements WorkflowEvent {
    /**
     * The reason is stored here because the parent transition event has no reason field.
     */
    private final StateChangeReason reason;

    public PageStateInitEvent(Object src,Page page, PageState oldState, PageState newState, StateChangeReason reason) {
        // For the first state, oldState may be null, and the inherited toString handles that.
        super(src,page,oldState,newState);
        this.reason = reason;
    }

    public StateChangeReason getReason() {
        return reason;
    }
}
