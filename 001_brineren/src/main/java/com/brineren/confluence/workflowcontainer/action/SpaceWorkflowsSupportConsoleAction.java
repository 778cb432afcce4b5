package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.opensymphony.xwork2.ActionContext;

/**
 * The action for the support console in the space tools.
 */
public class SpaceWorkflowsSupportConsoleAction extends AbstractSpaceAction implements SpaceAware
{

    private final String docoUrl = "https://docs.example/cdmdc/doc/spacetoolssupportconsole/JlYHzO";

    /**
     * Only renders the console. No state is loaded or changed.
     */
    public String view()
    {
        return SUCCESS;
    }

    @Override
    public boolean isSpaceRequired()
    {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        return true;
    }

    /**
     * Same rule as the space workflows page. Space administration is required, plus Confluence
     * administration when the action name is promoteSpaceWorkflow.
     */
    @Override
    public boolean isPermitted()
    {
        return super.isPermitted() &&
                permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space) &&
                (!"promoteSpaceWorkflow".equals(ActionContext.getContext().getActionName()) || isConfluenceAdministrator());
    }

    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public String getDocoUrl()
    {
        return docoUrl;
    }

}
