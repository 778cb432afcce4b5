package com.brineren.confluence.workflow;

/**
 * The plugin's internal workflow exception. It extends the public API's exception, so the API
 * methods can pass it on to their callers unchanged.
 */
public class WorkflowException extends com.brineren.workflow.WorkflowException {
    private static final long serialVersionUID = 1L;

    public WorkflowException(String message) {
        super(message);
    }
}
