// Stand-in for the cloud migration assistant's outcome of an app's pre-migration check.
package com.atlassian.migration.app.check;

public enum CheckStatus {
    SUCCESS,
    WARNING,
    CHECK_EXECUTION_ERROR
}
