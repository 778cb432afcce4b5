// Stand-in for one module of a plugin installed in the host.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    Plugin getPlugin();

    /** the module's key in its plugin's descriptor ("" for a module the host made without one) */
    default String getKey() {
        return "";
    }

    /** "plugin key:module key" */
    default String getCompleteKey() {
        return getPlugin().getKey() + ":" + getKey();
    }

    /** a module is enabled while its plugin is */
    default boolean isEnabled() {
        return getPlugin().isEnabled();
    }
}
