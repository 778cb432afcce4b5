/*
 * Shows the workflow builder for a space, which must be present and viewable because both space
 * flags return true. Beyond the base space checks, the user needs ADMINISTER on that space. id is
 * a plain request property for the view.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;

/**
 * Shows the workflow builder
 */
public class WorkflowBuilderAction extends AbstractSpaceAction implements SpaceAware {
    private String id;

    @Override
    public String execute() {
        return SUCCESS;
    }

    @Override
    public boolean isPermitted() {
        // The base check runs first and short-circuits. Only when it passes is space-level
        // ADMINISTER on the bound space also required.
        return super.isPermitted() && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space);
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
