// Stand-in for Confluence's condition "a page or blog post is being viewed".
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

public class ViewingContentCondition extends BaseConfluenceCondition {
    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        return context.getPage() != null;
    }
}
