// Stand-in for Confluence's base of service commands: subclasses validate their input, say whether the current user
// may run them and do the work; execute() runs the work only for an authorized user and valid input.
package com.atlassian.confluence.core.service;

import java.util.List;

public abstract class AbstractServiceCommand implements ServiceCommand {
    private ServiceCommandValidator validator;

    protected abstract void validateInternal(ServiceCommandValidator validator);

    protected abstract boolean isAuthorizedInternal();

    protected abstract void executeInternal();

    @Override
    public boolean isAuthorized() {
        return isAuthorizedInternal();
    }

    @Override
    public boolean isValid() {
        if (validator == null) {
            validator = new ServiceCommandValidator();
            validateInternal(validator);
        }
        return validator.getErrors().isEmpty();
    }

    @Override
    public List<String> getValidationErrors() {
        isValid();
        return validator.getErrors();
    }

    @Override
    public void execute() {
        if (!isAuthorized()) {
            throw new IllegalStateException("the current user may not run " + getClass().getName());
        }
        if (!isValid()) {
            throw new IllegalStateException("invalid input of " + getClass().getName() + ": " + validator.getErrors());
        }
        executeInternal();
    }
}
