/*
 * Decides whether the current user may see the option to add a workflow to a page. The page comes
 * from the context and the user from the authenticated-user thread local. The page must belong to
 * a space. The user then qualifies through any one of three grants, tried in order: EDIT on the
 * page, the SETSPACEPERMISSIONS space permission, or Confluence administrator rights.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public class CanUserAddWorkflowToPage extends AbstractPageWorkflowCondition {
    private final AccessModeService accessModeService;
    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;

    public CanUserAddWorkflowToPage(WorkflowContainerManager workflowContainerManager,
                                    AdhocWorkflowManager adhocWorkflowManager,
                                    WorkflowConfigurationManager workflowConfigurationManager,
                                    WorkflowPermissionManager workflowPermissionManager,
                                    @ComponentImport AccessModeService accessModeService,
                                    @ComponentImport PermissionManager permissionManager,
                                    @ComponentImport SpacePermissionManager spacePermissionManager) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);

        this.accessModeService = accessModeService;
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
    }
    
    /**
     * Wraps the EDIT check in the access mode service's read-only exemption, so the check is still
     * evaluated while the instance is in read-only mode.
     */
    private boolean canEdit(ConfluenceUser user, AbstractPage page) {
        return accessModeService.withReadOnlyAccessExemption(() -> permissionManager.hasPermission(user, Permission.EDIT, page));
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> params) {
        // Taken from the thread local rather than the context's "user" entry. For an anonymous
        // request this may be null, and it is passed as is to every permission check.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        final AbstractPage page = getPage(params);
        if (page == null) {
            return false;
        }
        final Space space = page.getSpace();

        // A page with no space is always hidden, even for administrators.
        if (space != null) {
            // Evaluated left to right and stopping at the first true, so a user who can edit never
            // triggers the space-permission or administrator lookups.
            return canEdit(user, page) ||
                    spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user) ||
                    permissionManager.isConfluenceAdministrator(user);
        }

        return false;
    }
}
