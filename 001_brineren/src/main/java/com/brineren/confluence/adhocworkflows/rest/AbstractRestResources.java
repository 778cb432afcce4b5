/*
 * Holds the host services shared by page workflow REST resources and defines WorkflowCommand, a
 * command bound to one page. execute(long) loads the page and returns 404 when it is missing, then
 * hands over to the inherited execute. validate checks the app first and then the page permission
 * markers, and doExecute passes the loaded page to the resource's doInCommand. The page field must
 * be set before validation, since both the permission checks and the validation target read it.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.RestCommand;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.workflow.WorkflowException;

import javax.ws.rs.core.Response;

/**
 * Base of the page workflow REST resources: the host services they share, and the command that
 * runs a call on one page after checking the markers of the resource method.
 */
public abstract class AbstractRestResources {

    protected final PageManager pageManager;

    protected final PermissionManager permissionManager;

    protected final WorkflowPermissionManager workflowPermissionManager;

    protected final SpaceManager spaceManager;

    protected final SpacePermissionManager spacePermissionManager;

    protected final AccessModeService accessModeService;

    protected final WorkflowsFeatureManager workflowsFeatureManager;

    protected final WorkflowConfigurationManager workflowConfigurationManager;

    protected final ComalaI18nBean comalaI18nBean;

    /**
     * Each service is looked up from the plugin container when the resource is constructed.
     */
    public AbstractRestResources() {
        this.pageManager = PluginContainerManager.getComponent(PageManager.class);
        this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        this.workflowPermissionManager = PluginContainerManager.getComponent(WorkflowPermissionManager.class);
        this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
        this.spacePermissionManager = PluginContainerManager.getComponent(SpacePermissionManager.class);
        this.accessModeService = PluginContainerManager.getComponent(AccessModeService.class);
        this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        this.workflowConfigurationManager = PluginContainerManager.getComponent(WorkflowConfigurationManager.class);
        this.comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
    }

    /**
     * This constructor takes every service from the caller instead of the plugin container.
     */
    public AbstractRestResources(
            PageManager pageManager,
            PermissionManager permissionManager,
            WorkflowPermissionManager workflowPermissionManager,
            SpaceManager spaceManager,
            SpacePermissionManager spacePermissionManager,
            AccessModeService accessModeService,
            WorkflowsFeatureManager workflowsFeatureManager,
            WorkflowConfigurationManager workflowConfigurationManager,
            ComalaI18nBean comalaI18nBean) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.accessModeService = accessModeService;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * The workflow status of the page as the reply, carrying the message when one is given.
     */
    protected abstract Response getStatus(AbstractPage page, Message errorMessage);

    /**
     * A call on one page, declared as a class inside the resource method. The markers of that
     * method (or of the resource class) are checked before doInCommand runs: the app markers as
     * {@link RestCommand} checks them (404), then view, edit and view-workflow permission on the
     * page (403). Any of the three page markers needs view permission. An unknown page gives 404.
     */
    public abstract class WorkflowCommand extends RestCommand {

        /**
         * The page is null until execute(long) loads it. The permission checks,
         * getValidationTarget and doExecute all read it, so commands are run through
         * execute(long).
         */
        private AbstractPage page;

        protected WorkflowCommand() {
            // The qualified this hands the enclosing resource's feature manager and permission
            // manager to RestCommand.
            super(AbstractRestResources.this.workflowsFeatureManager, AbstractRestResources.this.permissionManager);
        }

        public Response execute(long pageId) {
            // An unknown id returns 404 before any app or permission check runs.
            page = pageManager.getAbstractPage(pageId);
            if (page == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return execute();
        }

        @Override
        protected RestCommand validate() throws ApplicationPermissionException {
            // The app check runs before the page checks. The command itself is returned once both
            // pass without throwing.
            validateApplication();
            validatePagePermissions();
            return this;
        }

        /**
         * The checks run in the order view, edit, view-workflow, and the first one that fails
         * throws. A method with none of the three markers gets no page check at all.
         */
        private void validatePagePermissions() throws ApplicationPermissionException {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            boolean edit = hasAnnotation(EditPagePermissionRequired.class);
            boolean viewWorkflow = hasAnnotation(ViewWorkflowPermissionRequired.class);
            // View permission is required whenever any of the three page markers is present, so
            // edit and view-workflow imply view.
            if ((edit || viewWorkflow || hasAnnotation(ViewPagePermissionRequired.class))
                    && !permissionManager.hasPermission(user, Permission.VIEW, page)) {
                throw new ApplicationPermissionException(noPermission(user, "view"));
            }
            if (edit && !permissionManager.hasPermission(user, Permission.EDIT, page)) {
                throw new ApplicationPermissionException(noPermission(user, "edit"));
            }
            // Permission to view workflows is checked against the page's space, not the page
            // itself.
            if (viewWorkflow && !workflowPermissionManager.canViewWorkflows(page.getSpace(), user)) {
                throw new ApplicationPermissionException(noPermission(user, "view workflow"));
            }
        }

        private String noPermission(ConfluenceUser user, String permission) {
            // A null user is reported as Anonymous, giving for example "Anonymous has no edit
            // permission over page 42".
            return (user != null ? user.getName() : "Anonymous") + " has no " + permission + " permission over page " + page.getId();
        }

        @Override
        public Object getValidationTarget() {
            return page;
        }

        @Override
        public Response doExecute() throws Exception {
            return doInCommand(page);
        }

        public abstract Response doInCommand(AbstractPage page) throws WorkflowException;
    }
}
