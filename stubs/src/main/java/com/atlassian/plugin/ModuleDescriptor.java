// Stand-in for one module of a plugin installed in the host.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    Plugin getPlugin();
}
