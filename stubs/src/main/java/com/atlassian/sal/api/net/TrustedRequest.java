// Stand-in for SAL's request that carries the current user to another application that trusts this one.
package com.atlassian.sal.api.net;

public interface TrustedRequest extends Request<TrustedRequest, Response> {

    /** signs the request for the user of the calling thread, for the application at the host name */
    TrustedRequest addTrustedTokenAuthentication(String hostname);
}
