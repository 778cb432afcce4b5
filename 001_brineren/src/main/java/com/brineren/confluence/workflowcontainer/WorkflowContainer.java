/*
 * Interface with a single operation that saves a Workflow and may throw WorkflowException.
 */
package com.brineren.confluence.workflowcontainer;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

public interface WorkflowContainer {

    public void saveWorkflow( Workflow workflow) throws WorkflowException;
}
