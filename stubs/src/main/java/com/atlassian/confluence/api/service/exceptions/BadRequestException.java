// Stand-in for Confluence's service exception for a request the service refuses as malformed.
package com.atlassian.confluence.api.service.exceptions;

public class BadRequestException extends ServiceException {
    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
