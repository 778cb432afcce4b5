package com.brineren.workflow.event;

/**
 * The due date of the content's current state was changed.
 */
public interface StateExpiryUpdatedEvent extends WorkflowEvent
{
}
