package com.brineren.workflow.event.approval;

import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.model.Assignment;

/**
 * A user was assigned to an approval of the content's current state.
 */
public interface ApprovalAssignedEvent extends WorkflowEvent
{
    /**
     * @return The assignment, with the assignee and the assigner's comment
     */
    Assignment getAssignment();

    String getApprovalName();
}
