// Stand-in for atlassian-renderer's sub-renderer: renders wiki markup within a render.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

public interface SubRenderer {
    /** the markup rendered and reduced to plain text */
    String renderAsText(String wiki, RenderContext context);
}
