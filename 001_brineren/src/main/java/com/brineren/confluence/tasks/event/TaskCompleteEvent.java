/*
 * Task event that also meets the workflow completion contract.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.model.TaskCompletion;

public interface TaskCompleteEvent extends
                   TaskEvent,
                   com.brineren.workflow.event.TaskCompleteEvent {

    @Override
    TaskCompletion getCompletion();
}
