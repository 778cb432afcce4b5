package com.brineren.confluence.workflow.restv2.model.mappers;

/**
 * A workflow that cannot be mapped between its model and its REST form. Unchecked, as the mappers are used
 * inside streams.
 */
public class MapperException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MapperException(String message) {
        super(message);
    }

    public MapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
