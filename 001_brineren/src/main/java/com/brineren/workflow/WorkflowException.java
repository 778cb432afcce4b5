package com.brineren.workflow;

/**
 * Checked exception of the public workflow API. The plugin's own
 * com.brineren.confluence.workflow.WorkflowException extends it, so callers of the API catch both.
 */
public class WorkflowException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WorkflowException(String message)
    {
        super(message);
    }
}
