// Stand-in for Confluence's global settings manager: the settings of the site the host serves.
package hoststub.settings;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.setup.settings.Settings;

public class HostGlobalSettingsManager implements GlobalSettingsManager {
    private final Settings settings;

    public HostGlobalSettingsManager(String baseUrl) {
        this.settings = new Settings(baseUrl);
    }

    @Override
    public Settings getGlobalSettings() {
        return settings;
    }
}
