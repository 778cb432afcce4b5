package com.brineren.workflow.event;

/**
 * The due date of a task has passed while it was not completed.
 */
public interface TaskDueDateExpiredEvent extends TaskEvent
{
}
