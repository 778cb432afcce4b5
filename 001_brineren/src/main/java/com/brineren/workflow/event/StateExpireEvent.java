package com.brineren.workflow.event;

/**
 * The due date of the content's current state has passed.
 */
public interface StateExpireEvent extends WorkflowEvent
{
}
