// Stand-in for atlassian-renderer's configuration: where the web application is served.
package com.atlassian.renderer;

public interface RendererConfiguration {
    /** the context path the site is served under, "" at the root (links are built as path + "/pages/...") */
    String getWebAppContextPath();

    String getCharacterEncoding();
}
