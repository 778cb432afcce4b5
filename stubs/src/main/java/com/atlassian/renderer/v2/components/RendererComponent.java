// Stand-in for atlassian-renderer's component of the wiki renderer: rewrites the plain text of a body (outside
// macros) in the render modes it says it renders in.
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

public interface RendererComponent {
    boolean shouldRender(RenderMode renderMode);

    String render(String wiki, RenderContext context);
}
