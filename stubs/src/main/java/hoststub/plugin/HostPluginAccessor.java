// Stand-in for the host's plugin registry: the plugin it runs, and any other plugin installed beside it; a plugin is
// enabled until it is disabled.
package hoststub.plugin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostPluginAccessor implements PluginAccessor {
    private final Map<String, HostPlugin> plugins = new ConcurrentHashMap<>();
    private final List<ModuleDescriptor<?>> modules = new CopyOnWriteArrayList<>();

    public HostPluginAccessor(HostPlugin plugin) {
        install(plugin);
    }

    /** installs a module of an installed plugin */
    public void installModule(ModuleDescriptor<?> module) {
        modules.add(module);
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

    @Override
    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz) {
        return modules.stream().filter(descriptorClazz::isInstance).filter(module -> isPluginEnabled(module.getPlugin().getKey()))
                .map(descriptorClazz::cast).toList();
    }
}
