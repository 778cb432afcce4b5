package com.brineren.workflow.event.admin;

import com.brineren.workflow.model.Workflow;

/**
 * A global workflow template was enabled.
 */
public interface WorkflowTemplateEnabledEvent
{
    Workflow getWorkflow();
}
