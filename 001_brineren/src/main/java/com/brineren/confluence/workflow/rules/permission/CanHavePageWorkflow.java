/*
 * Decides whether a page may carry an ad hoc workflow for the current user. The checks run in
 * order: the page and its space key are present, the user can view drafts, and ad hoc workflows
 * are allowed for the page. Without checkTaskable, the page passes unless it already has a
 * production workflow. With it, the page's current workflow state must be taskable. Both
 * IllegalArgumentException and WorkflowException are caught locally and become false.
 */
package com.brineren.confluence.workflow.rules.permission;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.permissions.DefaultWorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.DefaultWorkflowContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("canHavePageWorkflow")
public class CanHavePageWorkflow implements PermissionRule<AbstractPage>
{
    private static final Logger log = LoggerFactory.getLogger(CanHavePageWorkflow.class);

    private final DefaultWorkflowPermissionManager workflowPermissionManager;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final DefaultWorkflowContainerManager workflowContainerManager;
    private final StateAccessor stateAccessor;

    public CanHavePageWorkflow(DefaultWorkflowPermissionManager workflowPermissionManager,
            AdhocWorkflowManager adhocWorkflowManager,
            DefaultWorkflowContainerManager workflowContainerManager,
            StateAccessor stateAccessor)
    {
        this.workflowPermissionManager = workflowPermissionManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.stateAccessor = stateAccessor;
    }

    /**
     * checkTaskable selects between the two modes. The one-argument validate from PermissionRule
     * passes false, which gives the production-workflow mode.
     */
    @Override
    public boolean validate(AbstractPage page, boolean checkTaskable)
    {
        try
        {
            if (page == null || page.getSpaceKey() == null)
            {
                throw new IllegalArgumentException("Page value is null or space is null");
            }

            if (!workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get()))
            {
                throw new IllegalArgumentException("User cannot view drafs!");
            }

            if (!adhocWorkflowManager.isAdhocWorkflowAllowed(page))
            {
                throw new IllegalArgumentException("Global Workflows are not Allowed!");
            }

            // The production-workflow check runs only in this mode. The taskable mode skips it
            // entirely.
            if (!checkTaskable)
            {
                if (workflowContainerManager.hasProductionWorkflows(page))
                {
                    throw new IllegalArgumentException("Page has production Workflow!");
                }

                return true;
            }

            // A page with no workflow yet, or a workflow without a states container, passes
            // because nothing restricts it.
            Workflow workflow = adhocWorkflowManager.getPageWorkflow(page);
            if (workflow == null)
            {
                return true;
            }

            StatesContainer statesContainer = workflow.getStatesContainer();
            if (statesContainer == null)
            {
                return true;
            }

            // A container that exists but holds no states is refused rather than treated like a
            // missing one.
            if (statesContainer.size() == 0)
            {
                throw new IllegalArgumentException("Page states size is empty!");
            }

            // No recorded state yet: allowed only when the initial state is absent or
            // taskable.
            PageState pageState = stateAccessor.getLatestState(page);
            if (pageState == null)
            {
                return statesContainer.getInitialState() == null || statesContainer.getInitialState().isTaskable();
            }

            // The recorded page state is resolved against the workflow's container. If the
            // container does not know that state, the lookup gives null and the method returns
            // false.
            State state = statesContainer.getState(pageState);
            return state != null && state.isTaskable();
        }
        catch (IllegalArgumentException | WorkflowException ex)
        {
            log.debug("Error validation Can Have PageWorkflow VerificationRule! : {0}", ex);
            return false;
        }
    }
}
