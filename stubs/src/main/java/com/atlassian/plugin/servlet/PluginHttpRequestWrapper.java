// Stand-in for the plugin framework's wrapper of a request handed to a plugin: the request as it is.
package com.atlassian.plugin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class PluginHttpRequestWrapper extends HttpServletRequestWrapper {
    public PluginHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
