/*
 * Plain holder of a space and the workflow unlinked from it, mirroring the linked event. It
 * extends no Confluence event class, so it cannot be passed to WorkflowEventListener's dispatch.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowUnlinkedEvent;
import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was unlinked from a space.
 */
public class SpaceWorkflowUnlinkedEventImpl implements SpaceWorkflowUnlinkedEvent {
    private final Space space;
    private final Workflow workflow;

    public SpaceWorkflowUnlinkedEventImpl(Space space, Workflow workflow) {
        this.space = space;
        this.workflow = workflow;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    @Override
    public Workflow getWorkflow() {
        return workflow;
    }
}
