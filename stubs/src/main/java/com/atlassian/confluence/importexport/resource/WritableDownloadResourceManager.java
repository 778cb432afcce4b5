// Stand-in for Confluence's manager of download resources that the code writes itself (exports).
package com.atlassian.confluence.importexport.resource;

public interface WritableDownloadResourceManager {
    /** a writer of a new resource of the user, its file named by the prefix, a unique part and the suffix */
    DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix);
}
