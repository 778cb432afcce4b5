package com.brineren.confluence.states.event;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.tasks.model.Assignable;

/**
 * Event fired when a page is assigned.
 */
public interface AssignEvent {
    /**
     * Returns the item that received the assignment from getAssignment.
     */
    Assignable getAssignable();
    Assignment getAssignment();
}
