// Stand-in for SAL's outbound HTTP request (com.atlassian.sal.api.net.Request).
package com.atlassian.sal.api.net;

public interface Request<T extends Request<?, ?>, RES extends Response> {

    enum MethodType {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }

    /**
     * Sends the request and hands the response to the handler; its result is returned.
     */
    <RET> RET executeAndReturn(ReturningResponseHandler<? super RES, RET> responseHandler) throws ResponseException;

    /**
     * Sends the request and returns the response body; a response with an error status is a ResponseException.
     */
    String execute() throws ResponseException;

    /** adds a header to the request */
    T addHeader(String name, String value);
}
