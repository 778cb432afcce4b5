package com.brineren.workflow.event;

import com.brineren.workflow.model.Completion;

/**
 * A task was completed.
 */
public interface TaskCompleteEvent extends TaskEvent
{
    Completion getCompletion();
}
