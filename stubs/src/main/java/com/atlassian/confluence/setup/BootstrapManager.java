// Stand-in for Confluence's bootstrap manager: the application's home settings and the web app's context path.
package com.atlassian.confluence.setup;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

public interface BootstrapManager extends AtlassianBootstrapManager {
    /** the context path the application is served at, "" at the root */
    String getWebAppContextPath();
}
