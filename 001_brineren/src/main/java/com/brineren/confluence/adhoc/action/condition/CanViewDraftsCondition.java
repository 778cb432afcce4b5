/*
 * Shows the item when the workflow permission manager lets the current authenticated user view
 * drafts of the context page.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

@SuppressWarnings("unused") // used in plugin descriptor
public class CanViewDraftsCondition extends AbstractPageWorkflowCondition {
    public CanViewDraftsCondition(WorkflowContainerManager workflowContainerManager,
                                  AdhocWorkflowManager adhocWorkflowManager,
                                  WorkflowConfigurationManager workflowConfigurationManager,
                                  WorkflowPermissionManager workflowPermissionManager) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        // There is no null check here, unlike most sibling conditions. A missing page entry
        // reaches canViewDrafts as null, and the outcome is whatever that manager does with it.
        return workflowPermissionManager.canViewDrafts(getPage(params), AuthenticatedUserThreadLocal.get());
    }
}
