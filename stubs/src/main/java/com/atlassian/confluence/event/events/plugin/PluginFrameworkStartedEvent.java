// Stand-in for Confluence's event that the plugin framework has started: the host publishes it once its plugin is
// enabled.
package com.atlassian.confluence.event.events.plugin;

public class PluginFrameworkStartedEvent {
    private final Object source;

    public PluginFrameworkStartedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
