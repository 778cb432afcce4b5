/*
 * Web condition that shows an item only in a space where the workflow configuration allows space
 * workflows, looking the current space up by its key in the configuration held by the injected
 * manager.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

public class SpaceCanHaveAdhocWorkflowsCondition extends BaseConfluenceCondition
{
    private final WorkflowConfigurationManager workflowConfigurationManager;

    public SpaceCanHaveAdhocWorkflowsCondition(final WorkflowConfigurationManager workflowConfigurationManager)
    {

        this.workflowConfigurationManager = workflowConfigurationManager;

    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context)
    {
        final Space space = context.getSpace();
        // Outside a space, such as on a global page, the context has no space and the item stays
        // hidden.
        if (space != null)
        {

            return this.workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey());

        }

        return false;

    }
}
