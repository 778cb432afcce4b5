// Stand-in for Confluence's macro helper: the starting Velocity context of a view a macro renders.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** a new, changeable context for one rendering */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
