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
}
