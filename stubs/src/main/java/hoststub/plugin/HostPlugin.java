// The host's state of an installed plugin: enabled until disabled; and the events the plugin system publishes when
// it enables a plugin.
package hoststub.plugin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HostPlugin implements Plugin {
    private static final Logger log = LoggerFactory.getLogger(HostPlugin.class);

    private volatile boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** the host knows no modules of a plugin installed beside the one it runs */
    @Override
    public java.util.List<com.atlassian.plugin.ModuleDescriptor<?>> getModuleDescriptors() {
        return java.util.List.of();
    }

    @Override
    public void disable() {
        if (enabled) {
            enabled = false;
            log.warn("plugin {} disabled", getKey());
        }
    }

    /** another plugin installed (and enabled) beside the one the host runs, known by its key and name */
    public static HostPlugin of(String key, String name) {
        PluginInformation information = new PluginInformation();
        return new HostPlugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }
        };
    }

    /**
     * Publishes what the plugin system does when it enables a plugin: a PluginModuleEnabledEvent for each of its
     * modules, then a PluginEnabledEvent; it stops as soon as a listener has disabled the plugin.
     */
    public static void publishEnabled(HostPlugin plugin, int moduleCount, EventPublisher eventPublisher) {
        for (int i = 0; i < moduleCount && plugin.isEnabled(); i++) {
            eventPublisher.publish(new PluginModuleEnabledEvent(() -> plugin));
        }
        if (plugin.isEnabled()) {
            eventPublisher.publish(new PluginEnabledEvent(plugin));
        }
    }
}
