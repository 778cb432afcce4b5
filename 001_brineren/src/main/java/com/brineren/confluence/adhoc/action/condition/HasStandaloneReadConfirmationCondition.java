/*
 * Reads the page's workflows from the accessor and shows the item only when they report standalone
 * read acknowledgement. Content without a page or space key is ruled out before the lookup.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

/**
 * Shows only on pages whose workflows have standalone read confirmation enabled
 *
 */
public class HasStandaloneReadConfirmationCondition extends AbstractPageWorkflowCondition {
    private final WorkflowAccessor workflowAccessor;

    public HasStandaloneReadConfirmationCondition(WorkflowContainerManager workflowContainerManager,
                                                  AdhocWorkflowManager adhocWorkflowManager,
                                                  WorkflowConfigurationManager workflowConfigurationManager, WorkflowPermissionManager workflowPermissionManager,
                                                  WorkflowAccessor workflowAccessor) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {

        AbstractPage page = getPage(params);

        // Content without a space key is hidden before the accessor is consulted.
        if (page == null || page.getSpaceKey() == null) {
            return false;
        }

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // A null result counts as not enabled, so the item shows only when workflows exist and
        // isStandAloneReadAck is true.
        return pageWorkflows != null && pageWorkflows.isStandAloneReadAck();
    }
}
