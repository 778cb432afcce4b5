/*
 * Contract for looking up a page template by reference and rendering it to markup.
 */
package com.brineren.confluence.workflow.helpers;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.util.PageReference;

/**
 * Render a Template
 * 
 */
public interface TemplateRenderer
{

    /**
     * Render a template
     */
    String renderTemplate(PageTemplate pageTemplate, RenderContext renderContext);

    /**
     * In DefaultTemplateRenderer, spaceKey is the fallback when the reference's space does not
     * resolve.
     */
    PageTemplate getTemplate(PageReference templateReference, String spaceKey);

}
