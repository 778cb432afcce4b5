// Stand-in for SAL's response of an outbound HTTP request (com.atlassian.sal.api.net.Response).
package com.atlassian.sal.api.net;

import java.util.Map;

public interface Response {

    int getStatusCode();

    String getResponseBodyAsString() throws ResponseException;

    String getStatusText();

    Map<String, String> getHeaders();
}
