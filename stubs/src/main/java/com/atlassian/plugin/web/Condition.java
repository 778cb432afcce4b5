// Stand-in for the plugin framework's web-item condition: built once per <condition> of a module, given its
// <param>s through init, then asked on each display with the context of the screen (page, space, user, ...).
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface Condition {
    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
