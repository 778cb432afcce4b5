/*
 * Shows the item when the injected "hasPageWorkflow" permission rule accepts the page. The rule
 * receives the hiddenStates flag, which init reads from the descriptor, so it has effect only
 * after init has run.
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

public class HasPageWorkflowCondition extends AbstractPageWorkflowCondition {
    /**
     * False unless init reads "true" from the descriptor.
     */
    private boolean hiddenStates;
    private final PermissionRule hasPageWorkflow;

    public HasPageWorkflowCondition(WorkflowContainerManager workflowContainerManager,
                                    AdhocWorkflowManager adhocWorkflowManager,
                                    WorkflowConfigurationManager workflowConfigurationManager,
                                    WorkflowPermissionManager workflowPermissionManager,
                                    @Qualifier("hasPageWorkflow") PermissionRule hasPageWorkflow) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
        this.hasPageWorkflow = hasPageWorkflow;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        super.init(params);
        // Case-insensitive, so "True" works, and a missing entry gives null and leaves the flag
        // false.
        hiddenStates = "true".equalsIgnoreCase(params.get("hiddenStates"));
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        final AbstractPage page = getPage(params);

        if (page == null) {
            return false;
        }

        // The flag is passed through to the rule as its second argument, and the rule's answer is
        // returned unchanged.
        return hasPageWorkflow.validate(page, hiddenStates);
    }
}
