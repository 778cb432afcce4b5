/*
 * Web condition that shows an item only when the current space's theme is the one named by the
 * theme key constant. The theme's plugin key and module key are joined with a colon and compared
 * whole against that constant.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceHasBrikitTheme extends BaseConfluenceCondition
{
    private static final Logger log = LoggerFactory.getLogger(SpaceHasBrikitTheme.class);
    private static final String BRIKIT_KEY = "com.brikit.themepress:theme-base";

    private final ThemeManager themeManager;

    public SpaceHasBrikitTheme(@ComponentImport final ThemeManager themeManager)
    {
        this.themeManager = themeManager;
    }

    @Override
    protected boolean shouldDisplay(final WebInterfaceContext context)
    {
        // Any failure, including a missing space or a space with no theme, is caught and read as
        // false, so the item is hidden rather than the page failing.
        try
        {
            final Space space = context.getSpace();
            final Theme spaceTheme = this.themeManager.getSpaceTheme(space.getKey());
            return BRIKIT_KEY.equals(spaceTheme.getPluginKey() + ":" + spaceTheme.getModuleKey());
        }
        catch (final Exception e)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Exception while checking space theme", e);
            }
            return false;
        }
    }
}
