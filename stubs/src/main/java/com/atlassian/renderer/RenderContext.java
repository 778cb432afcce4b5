// Stand-in for atlassian-renderer's render context: parameters handed between the renderer and macros.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map<Object, Object> params = new HashMap<>();

    public Object getParam(Object key) {
        return params.get(key);
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    /** the render modes in force, innermost last; empty means render everything */
    private final java.util.Deque<com.atlassian.renderer.v2.RenderMode> renderModes = new java.util.ArrayDeque<>();

    /** renders with the given mode until it is popped */
    public void pushRenderMode(com.atlassian.renderer.v2.RenderMode renderMode) {
        renderModes.addLast(renderMode);
    }

    /** the innermost render mode, RenderMode.ALL when none was pushed */
    public com.atlassian.renderer.v2.RenderMode getRenderMode() {
        com.atlassian.renderer.v2.RenderMode mode = renderModes.peekLast();
        return mode == null ? com.atlassian.renderer.v2.RenderMode.ALL : mode;
    }
}
