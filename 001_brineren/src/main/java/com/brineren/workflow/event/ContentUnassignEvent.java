package com.brineren.workflow.event;

import com.brineren.workflow.model.Assignment;

/**
 * A user's assignment to the content was removed.
 */
public interface ContentUnassignEvent extends WorkflowEvent
{
    /**
     * @return The assignment that was removed
     */
    Assignment getAssignment();
}
