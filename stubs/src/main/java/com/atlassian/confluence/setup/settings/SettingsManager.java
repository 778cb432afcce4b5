// Stand-in for Confluence's settings manager. The plugin imports it as a service and calls none of its members.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
}
