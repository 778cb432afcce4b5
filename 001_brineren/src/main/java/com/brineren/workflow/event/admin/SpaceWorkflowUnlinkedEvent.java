package com.brineren.workflow.event.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was unlinked from a space.
 */
public interface SpaceWorkflowUnlinkedEvent
{
    Space getSpace();

    /**
     * @return The unlinked template; it may carry only its name
     */
    Workflow getWorkflow();
}
