/*
 * Backs the global workflow builder screen. execute always answers SUCCESS and does no work, while
 * isPermitted lets through only users with application-wide ADMINISTER rights. The id property has
 * a plain getter and setter for the request and view to share.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;

public class GlobalWorkflowBuilderAction extends ConfluenceActionSupport {
    private String id;

    @Override
    public String execute() {
        return SUCCESS;
    }

    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
