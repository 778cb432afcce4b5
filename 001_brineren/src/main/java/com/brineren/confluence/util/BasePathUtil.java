/*
 * Reads the struts.multipart.saveDir file path from the bootstrap manager, which it finds through
 * PluginContainerManager.
 */
package com.brineren.confluence.util;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePathUtil {

    private static final Logger log = LoggerFactory.getLogger(BasePathUtil.class);

    public static String getBasePath() {
        String path = getBootstrapManager().getFilePathProperty("struts.multipart.saveDir");
        // A missing value, or the literal text null, is only logged; it is still returned to the
        // caller.
        if(path == null || "null".equals(path)) {
            log.error("Missing property struts.multipart.saveDir in your Confluence's config (conflunce.cfg.xml)");
        }
        return path;
    }

    private static AtlassianBootstrapManager getBootstrapManager()
    {
        return PluginContainerManager.getComponent(AtlassianBootstrapManager.class);
    }


}
