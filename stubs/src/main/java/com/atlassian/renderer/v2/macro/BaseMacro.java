// Stand-in for atlassian-renderer's v2 macro base: block output, a body rendered fully unless a macro says otherwise.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.v2.RenderMode;

public abstract class BaseMacro implements Macro {
    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }
}
