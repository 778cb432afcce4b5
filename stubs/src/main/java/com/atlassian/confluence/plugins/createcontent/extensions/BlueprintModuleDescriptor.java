// Stand-in for the create-content plugin's blueprint module: a page blueprint, known by its complete key
// ("<plugin key>:<module key>"), and the index key (label) its pages get.
package com.atlassian.confluence.plugins.createcontent.extensions;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

public class BlueprintModuleDescriptor implements ModuleDescriptor<Void> {
    private final Plugin plugin;
    private final String key;
    private final String indexKey;

    public BlueprintModuleDescriptor(Plugin plugin, String key, String indexKey) {
        this.plugin = plugin;
        this.key = key;
        this.indexKey = indexKey;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    public String getCompleteKey() {
        return plugin.getKey() + ":" + key;
    }

    public String getIndexKey() {
        return indexKey;
    }
}
