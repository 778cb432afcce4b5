package com.brineren.workflow.event;

import com.brineren.workflow.model.State;

/**
 * The content moved into a new state; getState is the new state.
 */
public interface StateChangeEvent extends WorkflowEvent
{
    /**
     * @return The state before the change, or null for the first state of the content
     */
    State getPreviousEvent();
}
