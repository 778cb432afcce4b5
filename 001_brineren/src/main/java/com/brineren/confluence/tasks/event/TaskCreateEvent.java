/*
 * Task event that also meets the workflow creation contract.
 */
package com.brineren.confluence.tasks.event;

public interface TaskCreateEvent extends
        TaskEvent,
        com.brineren.workflow.event.TaskCreateEvent {


}
