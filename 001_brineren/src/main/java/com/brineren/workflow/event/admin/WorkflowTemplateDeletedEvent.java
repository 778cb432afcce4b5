package com.brineren.workflow.event.admin;

import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was deleted.
 */
public interface WorkflowTemplateDeletedEvent
{
    Workflow getWorkflow();
}
