package com.brineren.confluence.workflow.restv2.accessor;

import java.util.List;

/**
 * Workflow markup in JSON that does not match the workflow schema; the message holds every violation, one a line.
 */
public class MarkupValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public MarkupValidationException(List<String> messages) {
        super(String.join("\n", messages));
    }
}
