// Stand-in for Confluence's REST API validation error: why a request was refused.
package com.atlassian.confluence.api.model.validation;

public class ValidationError {
    private final String message;

    public ValidationError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
