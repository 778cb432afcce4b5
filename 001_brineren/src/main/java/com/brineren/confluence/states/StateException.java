package com.brineren.confluence.states;

/**
 * A workflow's states do not fit together, e.g. a duplicate state name, a reference to a state that
 * does not exist, or a second final state.
 */
public class StateException extends Exception {
    private static final long serialVersionUID = 1L;

    public StateException(String message) {
        super(message);
    }

    public StateException(String message, Throwable cause) {
        super(message, cause);
    }
}
