package com.brineren.workflow.event;

/**
 * A task was added to the content.
 */
public interface TaskCreateEvent extends TaskEvent
{
}
