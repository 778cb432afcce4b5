// Stand-in for another vendor's Slack app installed beside the plugin (plugin key slack.nextup.confluence): it
// listens on the host's event publisher for the cross-plugin events (java.util.Properties) other plugins publish,
// and keeps them, in order, instead of messaging Slack.
package hoststub.slack;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import hoststub.plugin.HostPlugin;
import hoststub.plugin.HostPluginAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostSlackApp {
    private static final Logger log = LoggerFactory.getLogger(HostSlackApp.class);
    public static final String PLUGIN_KEY = "slack.nextup.confluence";

    private final HostPlugin plugin = HostPlugin.of(PLUGIN_KEY, "Slack app");
    private final List<Properties> received = new CopyOnWriteArrayList<>();

    /** installs (and enables) the app in the host and lets it listen to the host's events */
    public static HostSlackApp install(HostPluginAccessor pluginAccessor, EventPublisher eventPublisher) {
        HostSlackApp app = new HostSlackApp();
        pluginAccessor.install(app.plugin);
        eventPublisher.register(app);
        return app;
    }

    @EventListener
    public void onCrossPluginEvent(Properties event) {
        if (plugin.isEnabled()) {
            received.add(event);
            log.info("slack app received {} for users {}: {}", event.getProperty("_emitter"), event.getProperty("users"), event.getProperty("message"));
        }
    }

    public HostPlugin getPlugin() {
        return plugin;
    }

    /** the cross-plugin events received so far, oldest first */
    public List<Properties> getReceived() {
        return List.copyOf(received);
    }
}
