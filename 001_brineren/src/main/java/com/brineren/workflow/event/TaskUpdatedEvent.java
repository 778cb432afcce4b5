package com.brineren.workflow.event;

import com.brineren.workflow.model.Task;

/**
 * A task was changed; getTask is the task after the change.
 */
public interface TaskUpdatedEvent extends TaskEvent
{
    /**
     * @return The task before the change, or null when the change does not keep it
     */
    Task getOldTask();
}
