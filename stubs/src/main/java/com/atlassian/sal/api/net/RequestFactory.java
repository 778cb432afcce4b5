// Stand-in for SAL's factory of outbound HTTP requests (com.atlassian.sal.api.net.RequestFactory).
package com.atlassian.sal.api.net;

public interface RequestFactory<T extends Request<?, ?>> {

    T createRequest(Request.MethodType methodType, String url);
}
