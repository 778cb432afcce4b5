// Stand-in for the host's plugin registry: the plugin it runs, and any other plugin installed beside it; a plugin is
// enabled until it is disabled.
package hoststub.plugin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginAccessor implements PluginAccessor {
    private final Map<String, HostPlugin> plugins = new ConcurrentHashMap<>();

    public HostPluginAccessor(HostPlugin plugin) {
        install(plugin);
    }

    /** installs and enables a plugin */
    public void install(HostPlugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public Plugin getEnabledPlugin(String key) {
        HostPlugin plugin = plugins.get(key);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return getEnabledPlugin(key) != null;
    }
}
