// Stand-in for Confluence's macro helper: the starting Velocity context of a view a macro renders (the site's texts).
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** a new, changeable context for one rendering, with the site's texts as $i18n */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        Object i18n = com.atlassian.spring.container.ContainerManager.getComponent("i18nResolver");
        if (i18n != null) {
            context.put("i18n", i18n);
        }
        return context;
    }
}
