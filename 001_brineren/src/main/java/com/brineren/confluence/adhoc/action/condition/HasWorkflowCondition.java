/*
 * Decides whether a page shows workflow UI by combining five inputs: the ad hoc page workflow,
 * production space workflows, the license, the user's draft-view rights and the page's current
 * state. All of them are fetched up front, and a single boolean expression then chooses.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import java.util.Map;

/**
 * Shows when the page has a workflow the current user may see, or a space workflow without a valid license
 */
public class HasWorkflowCondition extends AbstractPageWorkflowCondition {
    protected final StateService stateService;
    protected final AdhocWorkflowsLicenseManager licenseManager;

    public HasWorkflowCondition(WorkflowContainerManager workflowContainerManager,
                                AdhocWorkflowManager adhocWorkflowManager,
                                WorkflowConfigurationManager workflowConfigurationManager,
                                WorkflowPermissionManager workflowPermissionManager,
                                StateService stateService,
                                AdhocWorkflowsLicenseManager licenseManager) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);

        this.stateService = stateService;
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        AbstractPage page = getPage(params);

        if (page == null) {
            return false;
        }

        // Every lookup below runs before the decision, whichever clause ends up deciding it.
        final boolean hasPageWorkflow = adhocWorkflowManager.hasWorkflow(page);
        final boolean hasSpaceWorkflow = workflowContainerManager.hasProductionWorkflows(page);
        final boolean isLicensed = licenseManager.isLicensed();
        boolean hasPermissionToViewDrafts = workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get());

        // The current state matters only in the space-workflow clause, where null means the page
        // has not entered the space workflow.
        final State currentState = stateService.getCurrentState(page);
        // The first two clauses require draft-view rights, and the last ignores permissions and
        // state. Example: with hasPageWorkflow false, hasSpaceWorkflow true, isLicensed true,
        // drafts allowed and currentState null, every clause is false and the item is hidden.
        // Setting isLicensed to false makes the third clause true.
        return (hasPageWorkflow && hasPermissionToViewDrafts) ||
                (hasPermissionToViewDrafts && hasSpaceWorkflow && currentState != null) ||
                (hasSpaceWorkflow && !isLicensed);
    }
}
