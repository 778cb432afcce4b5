// Stand-in for a Confluence theme: the plugin and module keys that name it.
package com.atlassian.confluence.themes;

public interface Theme {
    String getPluginKey();

    String getModuleKey();
}
