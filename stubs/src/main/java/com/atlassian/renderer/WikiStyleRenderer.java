// Stand-in for atlassian-renderer's wiki markup renderer.
package com.atlassian.renderer;

public interface WikiStyleRenderer {
    String convertWikiToXHtml(RenderContext context, String wiki);
}
