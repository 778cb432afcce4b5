/*
 * Answers workflow permission questions by combining the space's workflow history visibility from
 * WorkflowConfigurationManager with Confluence page, space and global admin permissions. Draft and
 * workflow viewing follow one pattern: ANY visibility needs plain view rights, CONTRIBUTORS needs
 * edit rights, space admin or Confluence admin, and any other setting or a null target denies.
 * Edit checks run under a read-only access exemption.
 */
package com.brineren.confluence.workflow.permissions;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;

import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowPermissionManager implements WorkflowPermissionManager {

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;
    private final AccessModeService accessModeService;

    public DefaultWorkflowPermissionManager(WorkflowConfigurationManager workflowConfigurationManager,
                                            @ComponentImport PermissionManager permissionManager,
                                            @ComponentImport SpacePermissionManager spacePermissionManager,
                                            @ComponentImport AccessModeService accessModeService) {
      this.workflowConfigurationManager = workflowConfigurationManager;
      this.permissionManager = permissionManager;
      this.spacePermissionManager = spacePermissionManager;
      this.accessModeService = accessModeService;
    }

    @Override
    public boolean canViewDrafts(AbstractPage page, ConfluenceUser user) {
        if (page != null) {
            // A historical version is resolved to its latest version's space key, so old versions
            // follow the current space's setting.
            String spaceKey = page.isLatestVersion()? page.getSpaceKey(): page.getLatestVersion().getSpaceKey();
            WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(spaceKey, true);
            if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
                return permissionManager.hasPermission(user, Permission.VIEW, page);
            } else if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
                // A ServiceException from any of the three checks is treated as a denial.
                try {
                    return canEdit(user, page) || spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", page.getSpace(), user) || permissionManager.isConfluenceAdministrator(user);
                } catch (ServiceException e) {
                    return false;
                }
            }
        }
        // Reached for a null page or for a visibility other than ANY or CONTRIBUTORS.
        return false;
    }

    /**
     * Runs the edit check exempt from read-only access mode, so contributors are still recognized
     * while the site is read-only.
     */
    private boolean canEdit(ConfluenceUser user, AbstractPage page) {
        return accessModeService.withReadOnlyAccessExemption(() ->
                permissionManager.hasPermission(user, Permission.EDIT, page));
    }

    /**
     * Passes when the user holds EDITSPACE or EDITBLOG in the space; the second check runs only if
     * the first fails.
     */
    private boolean canEditAndCreate(ConfluenceUser user, Space space) {
        return accessModeService.withReadOnlyAccessExemption(() ->
                spacePermissionManager.hasPermission("EDITSPACE", space, user) ||
                spacePermissionManager.hasPermission("EDITBLOG", space, user));
    }

    @Override
    public boolean canViewWorkflows(final Space space, final ConfluenceUser user) {
        if (space != null) {
            // Space-level counterpart of canViewDrafts: ANY needs VIEWSPACE, CONTRIBUTORS needs
            // space edit or blog rights, space admin or Confluence admin.
            WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(space.getKey(), true);
            if (WorkflowVisibilityInternal.ANY.equals(visibility)) {
                return spacePermissionManager.hasPermission("VIEWSPACE", space, user);
            } else if (WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility)) {
                return canEditAndCreate(user, space) || spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user) || permissionManager.isConfluenceAdministrator(user);
            }
        }
        return false;
    }

    @Override
    public boolean canAddSpaceWorkflows(Space space, ConfluenceUser user) {
        if (space != null) {
            // The configuration must allow space workflows for this key before either admin check
            // runs; then space admin or Confluence admin suffices.
            return workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey())
                    && (spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user) || permissionManager.isConfluenceAdministrator(user));
        }
        return false;
    }

    /**
     * Only the SETSPACEPERMISSIONS space permission is checked; Confluence admins are not added
     * here, unlike in canAddSpaceWorkflows.
     */
    @Override
    public boolean canAdministerSpace(Space space, ConfluenceUser user) {
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user);
    }

    @Override
    public boolean canAdministerConfluence(ConfluenceUser user) {
        return permissionManager.isConfluenceAdministrator(user);
    }

}
