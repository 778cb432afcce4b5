// Stand-in for Crowd's exception for an operation the caller lacks the permission for.
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends Exception {
    public ApplicationPermissionException() {
    }

    public ApplicationPermissionException(String message) {
        super(message);
    }

    public ApplicationPermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
