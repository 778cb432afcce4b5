package com.brineren.workflow.event.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was linked to a space, so it applies to the space's content.
 */
public interface SpaceWorkflowLinkedEvent
{
    Space getSpace();

    Workflow getWorkflow();
}
