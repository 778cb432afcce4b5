// Stand-in for Confluence's writer of a download resource: a new file to write, and the path it is downloaded from.
package com.atlassian.confluence.importexport.resource;

import java.io.OutputStream;

public interface DownloadResourceWriter {
    /** a new stream onto the resource's file; the caller closes it */
    OutputStream getStreamForWriting();

    /** the path (under the web application) the resource is downloaded from */
    String getResourcePath();
}
