/*
 * Finds page templates by name within a space and renders them to markup for the TemplateRenderer
 * contract. getTemplate resolves the space from the reference's own key, falling back to a default
 * key, and then asks the template manager. renderTemplate hands work to RenderUtils, while render
 * converts raw wiki text with the injected WikiStyleRenderer.
 */
package com.brineren.confluence.workflow.helpers;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.util.PageReference;
import com.brineren.confluence.util.RenderUtils;

import org.springframework.stereotype.Component;

@Component
public class DefaultTemplateRenderer implements TemplateRenderer {

    private final WikiStyleRenderer wikiStyleRenderer;
    private final PageTemplateManager pageTemplateManager;
    private final SpaceManager spaceManager;

    public DefaultTemplateRenderer(@ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                   @ComponentImport PageTemplateManager pageTemplateManager,
                                   @ComponentImport SpaceManager spaceManager)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.pageTemplateManager = pageTemplateManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public String renderTemplate(PageTemplate pageTemplate, RenderContext renderContext)
    {
        return RenderUtils.renderContent(pageTemplate, renderContext);
    }

    @Override
    public PageTemplate getTemplate(PageReference pageReference, String defaultSpaceKey)
    {
        // The reference's space key is tried first; the default key is used only when that key is
        // null or its lookup yields null.
        Space space = null;
        if (pageReference.getSpaceKey() != null)
        {
            space = spaceManager.getSpace(pageReference.getSpaceKey());
        }
        if (space == null)
        {
            // With no default key the space stays null, and the template is then looked up with a
            // null space.
            if (defaultSpaceKey == null)
            {
                space = null;
            }
            else
            {
                space = spaceManager.getSpace(defaultSpaceKey);
            }
        }
        // Example: a reference with no space key and default key "HR" looks up the template by
        // page name in space HR.
        return pageTemplateManager.getPageTemplate(pageReference.getPageName(), space);
    }

    /**
     * Not part of TemplateRenderer; it turns a wiki-markup body into XHTML under the given render
     * context.
     */
    public String render(String body, RenderContext renderContext)
    {
        return wikiStyleRenderer.convertWikiToXHtml(renderContext, body);
    }

}
