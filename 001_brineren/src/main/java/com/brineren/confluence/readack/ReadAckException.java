package com.brineren.confluence.readack;

import com.brineren.workflow.WorkflowException;

/**
 * A read confirmation could not be read or changed. It is a workflow exception, so callers that
 * handle workflow failures handle this one too.
 */
public class ReadAckException extends WorkflowException {
    private static final long serialVersionUID = 1L;

    public ReadAckException(String message) {
        super(message);
    }
}
