// Stand-in for Confluence's collector of a service command's validation errors.
package com.atlassian.confluence.core.service;

import java.util.ArrayList;
import java.util.List;

public class ServiceCommandValidator {
    private final List<String> errors = new ArrayList<>();

    /** adds an error: its i18n key, with the arguments after it */
    public void addValidationError(String key, Object... args) {
        StringBuilder error = new StringBuilder(key);
        for (Object arg : args) {
            error.append(' ').append(arg);
        }
        errors.add(error.toString());
    }

    public List<String> getErrors() {
        return errors;
    }
}
