// Stand-in for the plugin framework's context provider: built once per web-panel (given its <param>s through
// init), then asked on each display for the Velocity context of the panel's view, from the screen's context.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface ContextProvider {
    void init(Map<String, String> params) throws PluginParseException;

    Map<String, Object> getContextMap(Map<String, Object> context);
}
