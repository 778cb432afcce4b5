// Stand-in for Confluence's converter of a simple-display path (the part after /display/) to an action path.
package com.atlassian.confluence.servlet.simpledisplay;

public interface PathConverter {
    boolean handles(String path);

    ConvertedPath getPath(String path);
}
