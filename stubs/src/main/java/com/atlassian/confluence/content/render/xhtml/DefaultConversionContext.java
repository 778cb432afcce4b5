// Stand-in for Confluence's conversion context built around a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a render context: the page, entity and space key come from it only when it is a
 * PageContext, else null; properties live in this instance's map, and the output type ("display"
 * by default) is also set on the render context.
 */
public class DefaultConversionContext implements ConversionContext {
    private static final String DISPLAY = "display";

    private final RenderContext renderContext;
    private final String outputType;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext) {
        this(renderContext, DISPLAY);
    }

    /** a context of another output, such as "pdf" or "word" for an export */
    public DefaultConversionContext(RenderContext renderContext, String outputType) {
        this.renderContext = renderContext;
        this.outputType = outputType;
        if (renderContext != null) {
            renderContext.setOutputType(outputType);
        }
    }

    @Override
    public PageContext getPageContext() {
        return renderContext instanceof PageContext ? (PageContext) renderContext : null;
    }

    @Override
    public ContentEntityObject getEntity() {
        PageContext pageContext = getPageContext();
        return pageContext == null ? null : pageContext.getEntity();
    }

    @Override
    public String getSpaceKey() {
        PageContext pageContext = getPageContext();
        return pageContext == null ? null : pageContext.getSpaceKey();
    }

    /** "display" unless the context was made for another output */
    @Override
    public String getOutputType() {
        return outputType;
    }

    @Override
    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
