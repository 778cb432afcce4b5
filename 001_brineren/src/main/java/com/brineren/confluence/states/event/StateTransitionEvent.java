package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.StateChangeEvent;

/**
 * Event indicating a pages state is changed or initialized.
 */
public interface StateTransitionEvent extends StateEvent, StateChangeEvent {
    /**
     * May be null when there was no earlier state; the blog post toString methods allow for this.
     */
    @Override
    PageState getPreviousEvent();
}
