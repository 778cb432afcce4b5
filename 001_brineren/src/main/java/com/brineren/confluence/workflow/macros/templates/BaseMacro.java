package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the plugin's wiki markup macros: finds the page being rendered and reads parameters
 * given under one of several names.
 */
public abstract class BaseMacro extends com.atlassian.renderer.v2.macro.BaseMacro {

    /**
     * The page context, or null when the macro is rendered outside one.
     */
    protected PageContext getPageContext(RenderContext renderContext) {
        return renderContext instanceof PageContext ? (PageContext) renderContext : null;
    }

    /**
     * The page or blog post being rendered, or null when there is none.
     */
    protected AbstractPage getAbstractPage(RenderContext renderContext) throws MacroException {
        PageContext pageContext = getPageContext(renderContext);
        ContentEntityObject entity = pageContext == null ? null : pageContext.getEntity();
        return entity instanceof AbstractPage ? (AbstractPage) entity : null;
    }

    /**
     * The page being rendered; fails when the macro is not on a page (e.g. on a blog post).
     */
    protected Page getPage(RenderContext renderContext) throws MacroException {
        AbstractPage page = getAbstractPage(renderContext);
        if (!(page instanceof Page)) {
            throw new MacroException("This macro can only be used on a page");
        }
        return (Page) page;
    }

    /**
     * The first non-blank value among the given parameter names, or null.
     */
    protected String getParam(Map parameters, String[] names) {
        for (String name : names) {
            Object value = parameters.get(name);
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                return value.toString().trim();
            }
        }
        return null;
    }

    protected SubRenderer subRenderer;

    protected VelocityHelperService velocityHelperService;

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }

    public void setVelocityHelperService(VelocityHelperService velocityHelperService) {
        this.velocityHelperService = velocityHelperService;
    }
}
