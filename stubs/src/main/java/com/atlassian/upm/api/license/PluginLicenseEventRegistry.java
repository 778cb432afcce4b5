// Stand-in for the Marketplace licence event registry (licence change events of a plugin). The plugin imports it as a service and calls none of its members.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
}
