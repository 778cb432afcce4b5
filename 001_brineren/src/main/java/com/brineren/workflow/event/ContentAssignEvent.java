package com.brineren.workflow.event;

import com.brineren.workflow.model.Assignment;

/**
 * A user was assigned to the content in its current state.
 */
public interface ContentAssignEvent extends WorkflowEvent
{
    Assignment getAssignment();
}
