/*
 * Decides whether a plugin web element is shown for a page. shouldDisplay takes the page from the
 * render context and returns the upgrade service's verdict on that page's space status, so display
 * depends on the service alone; init ignores its parameters.
 */
package com.brineren.confluence.documentActivity.actions.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;

import java.util.Map;

public class DocActivityMenuVisibilityCondition implements Condition {
    private final DocumentActivityUpgradeService documentActivityUpgradeService;


    public DocActivityMenuVisibilityCondition(DocumentActivityUpgradeService documentActivityUpgradeService) {
        this.documentActivityUpgradeService = documentActivityUpgradeService;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        AbstractPage page = getPage(context);
        return documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(page);
    }

    /**
     * Reads the "page" context entry. A null context yields a null page, which is still passed to
     * the service.
     */
    protected AbstractPage getPage(Map<String, Object> context) {
        if (context == null) {
            return null;
        }
        return (AbstractPage) context.get("page");
    }
}
