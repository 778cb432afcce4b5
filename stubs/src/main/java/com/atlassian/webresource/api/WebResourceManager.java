// Stand-in for the web-resource manager: the web resources (by "plugin-key:module-key") a screen needs.
package com.atlassian.webresource.api;

public interface WebResourceManager {
    void requireResource(String moduleCompleteKey);
}
