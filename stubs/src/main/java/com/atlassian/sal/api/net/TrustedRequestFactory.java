// Stand-in for SAL's factory of trusted requests.
package com.atlassian.sal.api.net;

public interface TrustedRequestFactory<T extends TrustedRequest> extends RequestFactory<T> {

    T createTrustedRequest(Request.MethodType methodType, String url);
}
