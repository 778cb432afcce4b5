// Stand-in for Confluence's REST API validation result: whether the user may do it, whether read-only mode allows
// it, and the errors of the request itself. Successful when all three agree.
package com.atlassian.confluence.api.model.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationResult {
    private final boolean authorized;
    private final boolean allowedInReadOnlyMode;
    private final List<ValidationError> errors;

    public ValidationResult(boolean authorized, boolean allowedInReadOnlyMode, List<ValidationError> errors) {
        this.authorized = authorized;
        this.allowedInReadOnlyMode = allowedInReadOnlyMode;
        this.errors = errors == null ? Collections.emptyList() : new ArrayList<>(errors);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isAllowedInReadOnlyMode() {
        return allowedInReadOnlyMode;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public boolean isSuccessful() {
        return authorized && allowedInReadOnlyMode && isValid();
    }

    public boolean isNotSuccessful() {
        return !isSuccessful();
    }

    public List<ValidationError> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    @Override
    public String toString() {
        return "ValidationResult{authorized=" + authorized + ", allowedInReadOnlyMode=" + allowedInReadOnlyMode + ", errors=" + errors + "}";
    }
}
