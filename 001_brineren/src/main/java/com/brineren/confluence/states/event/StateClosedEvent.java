package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.PageState;

/**
 * Event indicating a state has been closed.
 */
public interface StateClosedEvent extends StateEvent{
    /**
     * Returns a PageState object, not an event instance.
     */
    PageState getPreviousEvent();
}
