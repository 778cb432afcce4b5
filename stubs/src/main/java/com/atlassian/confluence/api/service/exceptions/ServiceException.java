// Stand-in for Confluence's base exception of its Java API services (unchecked).
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
