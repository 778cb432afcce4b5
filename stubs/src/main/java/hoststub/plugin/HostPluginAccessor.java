// Stand-in for the host's plugin registry: the one plugin it runs is installed and enabled.
package hoststub.plugin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

public class HostPluginAccessor implements PluginAccessor {
    private final Plugin plugin;

    public HostPluginAccessor(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugin.getKey().equals(key) ? plugin : null;
    }

    @Override
    public Plugin getEnabledPlugin(String key) {
        return getPlugin(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return getPlugin(key) != null;
    }
}
