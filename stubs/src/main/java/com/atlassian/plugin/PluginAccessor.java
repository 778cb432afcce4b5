// Stand-in for the host's plugin registry.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    Plugin getEnabledPlugin(String key);

    boolean isPluginEnabled(String key);

    /** the modules of this descriptor class of the enabled plugins */
    <D extends ModuleDescriptor<?>> java.util.List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz);
}
