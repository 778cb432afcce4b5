// Stand-in for Confluence's conversion context: what is being rendered (the render context of a page or space),
// for which output, with properties the renderer and the plugin's transformers hand each other.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    /** the render context as a page context, or null when it is none */
    PageContext getPageContext();

    /** the content being rendered, or null */
    ContentEntityObject getEntity();

    /** the key of the space of the content being rendered, or null */
    String getSpaceKey();

    /** "display" for the page view */
    String getOutputType();

    boolean hasProperty(String name);

    Object getProperty(String name);

    /** the property as text, or null */
    default String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    void setProperty(String name, Object value);
}
