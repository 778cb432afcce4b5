/*
 * Adds a per-space workflow visibility check to RestCommand's validation. execute(List) stores the
 * space keys, then the inherited execute() calls this class's validate(). That method insists on
 * an enclosing method, runs the base checks, and finally checks each space. When no keys were
 * given, the space check is skipped.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowException;

import java.lang.reflect.Method;
import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Just like {@link RestCommand} but with workflow Space key validation.
 */
public abstract class RestWorkflowCommand extends RestCommand {
    private static final Logger log = LoggerFactory.getLogger(RestWorkflowCommand.class);
    private final WorkflowPermissionManager workflowPermissionManager;
    private final SpaceManager spaceManager;
    /**
     * Set by execute(List) just before validation reads it. It stays null if only execute() was
     * ever called, and keeps the previous list across calls on the same instance.
     */
    private List<String> spacekeys;

    protected RestWorkflowCommand(WorkflowsFeatureManager workflowsFeatureManager, PermissionManager permissionManager,
                    WorkflowPermissionManager workflowPermissionManager, SpaceManager spaceManager) {
        super(workflowsFeatureManager, permissionManager);
        this.workflowPermissionManager = workflowPermissionManager;
        this.spaceManager = spaceManager;
    }

    /**
     * Narrows the checked exception to WorkflowException, which execute() maps to 400.
     */
    @Override
    public abstract Response doExecute() throws WorkflowException;

    public Response execute(List<String> spacekeys) {
        this.spacekeys = spacekeys;
        return super.execute();
    }

    @Override
    protected RestWorkflowCommand validate() throws ApplicationPermissionException {
        // This RuntimeException is caught by execute() and returned as 500.
        Method enclosingMethod = this.getClass().getEnclosingMethod();
        if (enclosingMethod == null)
            throw new RuntimeException("command must be anonymous class");
        super.validate();
        validateWorkflowsVisibilityPermissions();
        return this;
    }

    /**
     * The annotation test does not depend on the key, so a method without either annotation checks
     * no space. A failing space throws a message without APPLICATION_PERMISSION_ERROR, which gives
     * 403.
     */
    private void validateWorkflowsVisibilityPermissions() throws ApplicationPermissionException {
        if (this.spacekeys != null) {
            Method method = this.getClass().getEnclosingMethod();
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            for (String spacekey : this.spacekeys) {
                if (null != method.getAnnotation(WorkflowVisibilityPermissionsRequired.class) || null != method.getAnnotation(ViewWorkflowPermissionRequired.class)) {
                    if (!workflowPermissionManager.canViewWorkflows(spaceManager.getSpace(spacekey), user)) {
                        throw new ApplicationPermissionException("Forbidden: The user has no view/edit permissions on the space " + spacekey + " and the Workflows visibility configuration setting does not allow to override that restriction.");
                    }
                }
            }
        }
    }

}
