/*
 * Assign event that is both a state assign event and a task event, including the workflow assign
 * contract.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.event.AssignEvent;

public interface TaskAssignEvent extends
                   AssignEvent,
                   TaskEvent,
                   com.brineren.workflow.event.TaskAssignEvent {


}
