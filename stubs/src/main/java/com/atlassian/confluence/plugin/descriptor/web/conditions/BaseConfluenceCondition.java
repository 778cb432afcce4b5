// Stand-in for Confluence's base of web-item conditions that decide on the WebInterfaceContext (the context map's
// "webInterfaceContext" entry); no params.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public abstract class BaseConfluenceCondition implements Condition {
    public static final String CONTEXT_KEY = "webInterfaceContext";

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay((WebInterfaceContext) context.get(CONTEXT_KEY));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
