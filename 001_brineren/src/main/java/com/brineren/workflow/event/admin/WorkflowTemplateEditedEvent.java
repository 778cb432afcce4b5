package com.brineren.workflow.event.admin;

import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was added or edited.
 */
public interface WorkflowTemplateEditedEvent
{
    Workflow getWorkflow();
}
