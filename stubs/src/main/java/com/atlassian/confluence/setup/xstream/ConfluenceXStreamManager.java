// Stand-in for Confluence's XStream manager: an XStream for a plugin, which reads back the plugin's own classes.
package com.atlassian.confluence.setup.xstream;

public interface ConfluenceXStreamManager {
    ConfluenceXStream getPluginXStream(ClassLoader pluginClassLoader);
}
