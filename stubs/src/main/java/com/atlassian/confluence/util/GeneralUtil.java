// Stand-in for Confluence's static utility: the site's global settings, read from the host's global settings manager.
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.spring.container.ContainerManager;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    /** the host's build number */
    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    private static final String BUILD_NUMBER = "8703";

    /** the host's version, that of its build number */
    public static String getVersionNumber() {
        return VERSION_NUMBER;
    }

    private static final String VERSION_NUMBER = "8.5.4";

    public static Settings getGlobalSettings() {
        return ((GlobalSettingsManager) ContainerManager.getComponent("globalSettingsManager")).getGlobalSettings();
    }
}
