package com.brineren.workflow.event;

import com.brineren.workflow.model.Task;

/**
 * An event of one workflow task of the content.
 */
public interface TaskEvent extends WorkflowEvent
{
    Task getTask();
}
