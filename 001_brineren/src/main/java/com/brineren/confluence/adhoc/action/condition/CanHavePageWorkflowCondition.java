/*
 * Shows the item when the injected "canHavePageWorkflow" permission rule accepts the page. The
 * rule gets the checkTaskable flag read from the descriptor in init, so init must run before
 * shouldDisplay for that flag to take effect.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.PluginParseException;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rules.permission.PermissionRule;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class CanHavePageWorkflowCondition extends AbstractPageWorkflowCondition {
    /**
     * Stays false until init reads the descriptor, so a condition that was never initialised
     * validates without it.
     */
    private boolean checkTaskable = false;
    private final PermissionRule canHavePageWorkflow;

    public CanHavePageWorkflowCondition(WorkflowContainerManager workflowContainerManager,
                                        AdhocWorkflowManager adhocWorkflowManager,
                                        WorkflowConfigurationManager workflowConfigurationManager,
                                        WorkflowPermissionManager workflowPermissionManager,
                                        @Qualifier("canHavePageWorkflow") PermissionRule canHavePageWorkflow) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
        this.canHavePageWorkflow = canHavePageWorkflow;
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        final AbstractPage page = getPage(params);

        if (page == null) {
            return false;
        }

        // The decision rests entirely with the rule, and the flag is passed through as its second
        // argument.
        return canHavePageWorkflow.validate(page, checkTaskable);
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        super.init(params);
        // Any casing of "true" turns the flag on, for example "TRUE". A missing entry gives null,
        // equalsIgnoreCase returns false, and the flag stays false.
        this.checkTaskable = "true".equalsIgnoreCase(params.get("checkTaskable"));
    }
}
