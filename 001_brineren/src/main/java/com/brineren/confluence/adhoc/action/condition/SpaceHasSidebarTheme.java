/*
 * Web condition that shows an item only when the space IA plugin is enabled and the current
 * space's theme reports a space sidebar. The sidebar check calls a no-argument hasSpaceSideBar
 * method on the theme by reflection, so themes whose class lacks that method simply answer no.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Displays only when the space IA plugin is enabled and the space theme has a space sidebar
 */
public class SpaceHasSidebarTheme extends BaseConfluenceCondition {

    protected final PluginAccessor pluginAccessor;
    protected final ThemeManager themeManager;
    public SpaceHasSidebarTheme(@ComponentImport final PluginAccessor pluginAccessor, @ComponentImport final ThemeManager themeManager)
    {
        this.pluginAccessor = pluginAccessor;
        this.themeManager = themeManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        final Space space = webInterfaceContext.getSpace();
        final boolean pluginEnabled = pluginAccessor.isPluginEnabled("com.atlassian.confluence.plugins.confluence-space-ia");

        // The null check keeps hasSpaceSideBar from being called outside a space; both flags are
        // computed before they are combined, so the plugin lookup runs on every call.
        final boolean correctSpaceTheme = space!=null && hasSpaceSideBar(space);

        return correctSpaceTheme && pluginEnabled;
    }

    private boolean hasSpaceSideBar(Space space){
        final Theme spaceTheme = themeManager.getSpaceTheme(space.getKey());
        try {
            Method hasSpaceSideBarMethod = spaceTheme.getClass().getMethod("hasSpaceSideBar");
            return (Boolean) hasSpaceSideBarMethod.invoke(spaceTheme);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
		    return false;
        }
    }

}
