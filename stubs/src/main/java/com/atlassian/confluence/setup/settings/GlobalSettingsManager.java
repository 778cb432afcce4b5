// Stand-in for Confluence's global settings manager.
package com.atlassian.confluence.setup.settings;

public interface GlobalSettingsManager {
    Settings getGlobalSettings();
}
