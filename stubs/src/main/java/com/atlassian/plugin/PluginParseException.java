// Stand-in for the plugin framework's exception for a module the descriptor describes wrongly.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
