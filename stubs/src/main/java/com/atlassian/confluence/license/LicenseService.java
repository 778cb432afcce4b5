// Stand-in for Confluence's own licence service. The plugin imports it as a service and calls none of its members.
package com.atlassian.confluence.license;

public interface LicenseService {
}
