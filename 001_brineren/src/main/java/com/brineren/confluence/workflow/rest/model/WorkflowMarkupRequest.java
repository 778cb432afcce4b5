package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.workflow.Workflow;

/**
 * What the markup expander builds the REST form of a workflow from: the parsed workflow.
 */
public class WorkflowMarkupRequest {
    private final Workflow workflow;

    public WorkflowMarkupRequest(Workflow workflow) {
        this.workflow = workflow;
    }

    public Workflow getWorkflow() {
        return workflow;
    }
}
