/*
 * Narrows the workflow event's getState so every state event returns a PageState.
 */
package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.WorkflowEvent;

/**
 * Event involving a state
 */
public interface StateEvent extends WorkflowEvent {
    @Override
    PageState getState();
}
