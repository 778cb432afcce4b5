// Stand-in for Atlassian config's bootstrap manager: the settings of the application's home (confluence.cfg.xml).
package com.atlassian.config.bootstrap;

public interface AtlassianBootstrapManager {
    /** the absolute path a file-path setting names, or null when it is not set */
    String getFilePathProperty(String key);
}
