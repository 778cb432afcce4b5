/*
 * Shows the item only for content in a space whose configuration yields a default approval
 * workflow. Content without a page or space key is ruled out first. Sample workflows are
 * registered if needed, and the configuration manager is then asked for the space's default
 * approval workflow.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Hides the "Publish for approval" workflow in case this space is not configured to have approval workflows
 *
 */
public class CanHaveApprovalWorkflowCondition extends AbstractPageWorkflowCondition {

    public CanHaveApprovalWorkflowCondition(WorkflowContainerManager workflowContainerManager,
                                            AdhocWorkflowManager adhocWorkflowManager,
                                            WorkflowConfigurationManager workflowConfigurationManager,
                                            WorkflowPermissionManager workflowPermissionManager) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {

        AbstractPage page = getPage(params);

        // Content outside a space has no key to look up, so it is hidden before any manager is
        // called.
        if (page == null || page.getSpaceKey() == null) {
            return false;
        }

        // maybe sample workflows have not been registered yet
        workflowContainerManager.registerSampleWorkflowsIfRequired();

        // The true flag is passed through unchanged. Any null, empty or whitespace-only answer
        // hides the item, and any other text shows it.
        return StringUtils.isNotBlank(workflowConfigurationManager.getDefaultApprovalWorkflow(page.getSpaceKey(), true));
    }
}
