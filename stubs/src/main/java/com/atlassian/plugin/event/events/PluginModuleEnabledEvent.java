// Stand-in for the plugin system's event that a module of a plugin was enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

public class PluginModuleEnabledEvent {
    private final ModuleDescriptor<?> module;

    public PluginModuleEnabledEvent(ModuleDescriptor<?> module) {
        this.module = module;
    }

    public ModuleDescriptor<?> getModule() {
        return module;
    }
}
