// Stand-in for SAL's failure of an outbound HTTP request (com.atlassian.sal.api.net.ResponseException).
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
