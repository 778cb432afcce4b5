// Stand-in for the Marketplace licence service (UPM): no licence is ever installed on this host.
package hoststub.upm;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class UnlicensedPluginLicenseManager implements PluginLicenseManager {
    private final String pluginKey;

    public UnlicensedPluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}
