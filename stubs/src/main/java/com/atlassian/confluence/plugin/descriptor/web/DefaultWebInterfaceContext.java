// Stand-in for Confluence's web-interface context of a screen: its page, space and parameters, copied and
// extended by the screen's action.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultWebInterfaceContext implements WebInterfaceContext {
    private final AbstractPage page;
    private final Space space;
    private final Map<String, Object> parameters;

    public DefaultWebInterfaceContext(AbstractPage page, Space space, Map<String, Object> parameters) {
        this.page = page;
        this.space = space;
        this.parameters = new LinkedHashMap<>(parameters);
    }

    /** a copy of the context that may be changed without changing it */
    public static DefaultWebInterfaceContext copyOf(WebInterfaceContext context) {
        if (context instanceof DefaultWebInterfaceContext) {
            DefaultWebInterfaceContext other = (DefaultWebInterfaceContext) context;
            return new DefaultWebInterfaceContext(other.page, other.space, other.parameters);
        }
        return new DefaultWebInterfaceContext(context.getPage(), context.getSpace(), Map.of());
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    @Override
    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    @Override
    public Object getParameter(String name) {
        return parameters.get(name);
    }
}
