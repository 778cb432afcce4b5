/*
 * Decides whether the current user may add a workflow to a given space by asking the workflow
 * permission manager, with the user taken from the request's thread-local. Every failure,
 * including a null space, is thrown as an IllegalArgumentException and caught in the same method.
 * Callers therefore get false rather than an exception.
 */
package com.brineren.confluence.workflow.rules.permission;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.workflow.permissions.DefaultWorkflowPermissionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("canAddSpaceWorkflow")
public class CanAddSpaceWorkflow implements PermissionRule<Space>
{
    private static final Logger log = LoggerFactory.getLogger(CanAddSpaceWorkflow.class);

    private final DefaultWorkflowPermissionManager workflowPermissionManager;

    public CanAddSpaceWorkflow(DefaultWorkflowPermissionManager workflowPermissionManager)
    {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    @Override
    public boolean validate(Space space, boolean extraCheck)
    {
        try
        {
            if (space == null)
            {
                throw new IllegalArgumentException("Space is null");
            }

            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // A false answer here covers two cases: the space does not allow workflows, or the
            // user lacks permission there. The message does not tell them apart.
            if (!workflowPermissionManager.canAddSpaceWorkflows(space, user))
            {
                throw new IllegalArgumentException(
                        "Workflows are not allowed or the user doesn't have permission in the space " + space.getKey() + "!");
            }

            return true;
        }
        catch (IllegalArgumentException ex)
        {
            // Denials are logged only at debug level, so they leave no trace at default log
            // levels.
            log.debug("Error validation Can Have Space Workflow VerificationRule! : {0}", ex);
            return false;
        }
    }
}
