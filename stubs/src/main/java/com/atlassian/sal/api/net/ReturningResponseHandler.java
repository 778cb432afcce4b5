// Stand-in for SAL's handler that turns a response into a result (com.atlassian.sal.api.net.ReturningResponseHandler).
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<T extends Response, R> {

    R handle(T response) throws ResponseException;
}
