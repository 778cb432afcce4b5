package com.brineren.workflow.event;

import com.brineren.workflow.model.Assignment;

/**
 * A task was assigned, or its assignment was removed.
 */
public interface TaskAssignEvent extends TaskEvent
{
    Assignment getAssignment();

    /**
     * @return Whether the assignment was made while creating the task
     */
    boolean isAtTaskCreation();
}
