// Stand-in for Confluence's service command: a unit of work that says whether the current user may run it and
// whether its input is valid, and then runs.
package com.atlassian.confluence.core.service;

import java.util.List;

public interface ServiceCommand {
    boolean isAuthorized();

    boolean isValid();

    /** the texts of the validation errors found by isValid */
    List<String> getValidationErrors();

    /** runs the command; refused when the user is not authorized or the input not valid */
    void execute();
}
