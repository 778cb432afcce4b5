/*
 * Starts a long-running task that sets the page state of a named workflow across the current
 * space. execute passes the workflow name, state name, override flag and space key to
 * StateService.setState and keeps the returned task id for the view. The whole action is refused
 * in read-only access mode, and only space or global administrators pass isPermitted.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.workflow.StateService;

/**
 * The action for initializing page state of a workflow in a space.
 */
@ReadOnlyAccessBlocked
public class StateInitializationAction extends AbstractSpaceAction implements SpaceAware
{
    @ComponentImport protected EventPublisher eventPublisher;

    private StateService stateService;
    private String stateName;
    private boolean override;
    private String workflowName;
    /**
     * Null until execute has run; getTaskId relies on execute having stored it.
     */
    private LongRunningTaskId taskId;

    @Override
    public String execute() throws Exception
    {
        // The override flag is passed through unchanged; its effect is decided inside
        // StateService.
        taskId = stateService.setState(workflowName, stateName, override, getSpaceKey());
        return SUCCESS;
    }

    @ParameterSafe
    public void setStateName(String stateName)
    {
        this.stateName = stateName;
    }

    @ParameterSafe
    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    public SpaceManager getSpaceManager()
    {
        return spaceManager;
    }

    /**
     * Assigns the spaceManager field inherited from the base action, as setUserAccessor does for
     * userAccessor.
     */
    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }

    public void setUserAccessor(UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }

    @ParameterSafe
    public void setOverride(boolean override)
    {
        this.override = override;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    public void setStateService(StateService stateService)
    {
        this.stateService = stateService;
    }

    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isPermitted()
    {
        // The base rules always apply; after that, either global or space administration is
        // enough.
        return super.isPermitted()
                && (isConfluenceAdministrator() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
    }

  public String getTaskId() {
      // Calling this before execute throws a NullPointerException, since taskId is still null.
      return taskId.toString();
  }

    public boolean isSpaceRequired()
    {
        return true;
    }

    public boolean isViewPermissionRequired()
    {
        return true;
    }
}
