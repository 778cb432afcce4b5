package com.brineren.workflow.event.approval;

import com.brineren.workflow.event.WorkflowEvent;

/**
 * A user approved an approval of the content's current state.
 */
public interface ApprovalApprovedEvent extends WorkflowEvent
{
}
