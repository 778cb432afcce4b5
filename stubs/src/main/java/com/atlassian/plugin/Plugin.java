// Stand-in for a plugin installed in the host.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    void disable();

    boolean isEnabled();

    /** the plugin's modules */
    java.util.List<ModuleDescriptor<?>> getModuleDescriptors();
}
