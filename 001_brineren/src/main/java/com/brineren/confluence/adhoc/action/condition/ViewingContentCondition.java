/*
 * Narrows the platform's viewing-content condition: the item is also hidden whenever the context
 * carries a releasedMode parameter, whatever its value.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

public class ViewingContentCondition extends com.atlassian.confluence.plugin.descriptor.web.conditions.ViewingContentCondition
{
    @Override
    public boolean shouldDisplay(WebInterfaceContext context)
    {
        return super.shouldDisplay(context) && !context.hasParameter("releasedMode");
    }
}
