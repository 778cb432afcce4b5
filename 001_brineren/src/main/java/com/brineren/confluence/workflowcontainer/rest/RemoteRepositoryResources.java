/*
 * Exposes a read-only JSON REST endpoint, GET /remote/workflows, that returns the remote workflows
 * catalogue. The handler takes the repository from WorkflowContainerManager without forcing a
 * reload. It hands the repository, together with that manager, to
 * RemoteRepositoryRestModel.buildFrom, which also renders each workflow body into its states.
 * Whatever repository comes back, the HTTP status is 200; any load error shows only through the
 * model's status and date fields.
 */
package com.brineren.confluence.workflowcontainer.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.AbstractAdhocResources;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;
import com.brineren.workflow.WorkflowHandler;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@WorkflowsAppRequired
@Path("/remote")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RemoteRepositoryResources extends AbstractAdhocResources {
    // Set by either constructor; it is the only dependency this class uses directly.
    protected final WorkflowContainerManager workflowContainerManager;

    // The no-argument constructor looks the manager up through PluginContainerManager; the
    // superclass fields are left to the superclass's own no-argument constructor.
    @Inject
    public RemoteRepositoryResources() {
        this.workflowContainerManager = PluginContainerManager.getComponent(WorkflowContainerManager.class);
    }

    // The full constructor passes every shared dependency on to the superclass and keeps only the
    // container manager here.
    @Autowired
    public RemoteRepositoryResources(final @ComponentImport PageManager pageManager,
                                     final @ComponentImport PermissionManager permissionManager,
                                     final WorkflowPermissionManager workflowPermissionManager,
                                     final @ComponentImport SpaceManager spaceManager,
                                     final @ComponentImport SpacePermissionManager spacePermissionManager,
                                     final @ComponentImport AccessModeService accessModeService,
                                     final WorkflowsFeatureManager workflowsFeatureManager,
                                     final WorkflowConfigurationManager workflowConfigurationManager,
                                     final WorkflowHandler workflowHandler,
                                     final UserSearchManager userSearchManager,
                                     final @ComponentImport BootstrapManager bootstrapManager,
                                     final WorkflowContainerManager workflowContainerManager,
                                     final ComalaI18nBean comalaI18nBean) {
        super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager, accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager, comalaI18nBean);
        this.workflowContainerManager = workflowContainerManager;
    }


    // Passing false lets a cached repository be reused; the response body is the built model.
    @GET
    @Path("/workflows")
    @ApiResponses({@ApiResponse(code = HttpServletResponse.SC_OK, message = "Remote resources")})
    public Response getRemoteWorkflows() {
        RemoteWorkflowsRepository remoteWorkflows = workflowContainerManager.getRemoteWorkflows(false);
        return Response.ok(RemoteRepositoryRestModel.buildFrom(workflowContainerManager, remoteWorkflows)).build();
    }
}
