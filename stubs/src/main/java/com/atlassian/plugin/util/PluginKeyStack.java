// Stand-in for the plugin system's record of which plugin's code the current thread runs, read by the ActiveObjects
// library to tag its timings. The host runs one plugin and keeps no such stack: there is no first plugin key.
package com.atlassian.plugin.util;

public final class PluginKeyStack {
    private PluginKeyStack() {
    }

    /** the key of the plugin the thread entered first, or null when the host does not know it */
    public static String getFirstPluginKey() {
        return null;
    }
}
