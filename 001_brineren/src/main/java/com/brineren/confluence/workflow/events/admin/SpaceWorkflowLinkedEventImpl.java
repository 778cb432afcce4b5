/*
 * Plain holder of a space and the workflow linked to it. It extends no Confluence event class, so
 * it has no source object and cannot be passed to WorkflowEventListener's dispatch.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowLinkedEvent;
import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was linked to a space.
 */
public class SpaceWorkflowLinkedEventImpl implements SpaceWorkflowLinkedEvent {
    private final Space space;
    private final Workflow workflow;

    public SpaceWorkflowLinkedEventImpl(Space space, Workflow workflow) {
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
