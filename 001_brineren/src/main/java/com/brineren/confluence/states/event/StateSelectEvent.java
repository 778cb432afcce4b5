package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

/**
 * Tag interface for events created when a state has been manually selected.
 */
public interface StateSelectEvent {
    Assignment getAssignment();

    /**
     * The chosen state; may be null, as DummyStateSelectEvent returns.
     */
    State getSelectedState();
    
    String getComment();
}
