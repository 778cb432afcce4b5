// Stand-in for SAL's application properties: the host's base URL.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();
}
