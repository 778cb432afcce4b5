/*
 * Base for read-confirmation REST endpoints: it holds the workflow permission component and
 * defines a per-request command whose validate step loads the target page, works out whether the
 * current user may view workflows in its space, and turns the endpoint's permission annotations
 * into access checks. It fills the page and canViewWorkflows fields that subclass doExecute
 * implementations then read. Both constructors set the same field, one from the plugin container
 * and one from explicit arguments.
 */
package com.brineren.confluence.readack.resources;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.resources.AbstractRestResource;

import javax.ws.rs.core.Response;

public abstract class AbstractRestReadAckResource extends AbstractRestResource {

    protected final WorkflowPermissionManager workflowPermissionManager;

    public AbstractRestReadAckResource() {
        // Without injection the component comes from the plugin container, and the superclass is
        // built by its no-argument constructor.
        workflowPermissionManager = (WorkflowPermissionManager) PluginContainerManager.getComponent(WorkflowPermissionManager.class);
    }

    public AbstractRestReadAckResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager, WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, WorkflowPermissionManager workflowPermissionManager, ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        // Shared superclass collaborators go up to AbstractRestResource; only the workflow
        // permission component is kept here.
        this.workflowPermissionManager = workflowPermissionManager;
    }

    public abstract class RestReadAckCommand extends AbstractRestResource.RestPageCommand {

        /**
         * Set by validate from the page's space and the current user; false until validate has
         * run.
         */
        protected boolean canViewWorkflows;
        /**
         * Set by validate and stays null until then; the cast assumes the validation target is an
         * AbstractPage.
         */
        protected AbstractPage page;

        public RestReadAckCommand(long contentId) {
            super(contentId);
        }

        @Override
        protected AbstractRestResource.RestCommand validate() throws ApplicationPermissionException {
            super.validate();
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            page = (AbstractPage) getValidationTarget();
            // No page: the endpoint gives its own answer.
            if (page == null) {
                return this;
            }
            canViewWorkflows = workflowPermissionManager.canViewWorkflows(page.getSpace(), user);

            // The view check runs only when any of the three permission annotations is present,
            // because edit and workflow-view access both imply view access. For example, a user
            // without VIEW on an endpoint marked only ViewWorkflowPermissionRequired gets the view
            // error, not the workflow error.
            if (!permissionManager.hasPermission(user, Permission.VIEW, page) && (hasAnnotation(ViewPagePermissionRequired.class) || hasAnnotation(EditPagePermissionRequired.class) || hasAnnotation(ViewWorkflowPermissionRequired.class))) {
                String message = comalaI18nBean.getText("readack.permission.error.view");
                throw new ApplicationPermissionException(message);
            }

            // Reached only by users who already pass the view check, so this adds EDIT on top of
            // VIEW.
            if (hasAnnotation(EditPagePermissionRequired.class) && !permissionManager.hasPermission(user, Permission.EDIT, page)) {
                String message = comalaI18nBean.getText("readack.permission.error.edit");
                throw new ApplicationPermissionException(message);
            }

            // Reuses the value computed above rather than asking the permission component a second
            // time.
            if (hasAnnotation(ViewWorkflowPermissionRequired.class) && !canViewWorkflows) {
                String message = comalaI18nBean.getText("readack.permission.error.workflow.view");
                throw new ApplicationPermissionException(message);
            }

            return this;
        }

        @Override
        public abstract Response doExecute() throws ReadAckException;
    }

}
