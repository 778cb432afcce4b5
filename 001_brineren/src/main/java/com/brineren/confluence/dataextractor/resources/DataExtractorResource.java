/*
 * Exposes a POST endpoint that starts a long-running population task for one space and answers
 * with the task id. The space is looked up first, and a missing one returns 400 before any app or
 * permission check. Otherwise an anonymous RestCommand bound to the space key makes validate
 * require ADMINISTER on that space, and then launches the task.
 */
package com.brineren.confluence.dataextractor.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.esignatures.resources.model.RestPopulationJob;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/dataextractor/space/")
public class DataExtractorResource extends AbstractDataExtractorResource {

    private final DataExtractorManager dataExtractorManager;

    /**
     * Container-created path: the manager comes from the plugin container, and so do the other
     * collaborators, through the base no-argument constructor.
     */
    @Inject
    public DataExtractorResource() {
        this.dataExtractorManager = PluginContainerManager.getComponent(DataExtractorManager.class);
    }

    /**
     * Spring wiring path with all four collaborators passed in; the permission and space managers
     * are imported from the host platform.
     */
    @Autowired
    public DataExtractorResource(@ComponentImport final PermissionManager permissionManager,
                                 final WorkflowsFeatureManager workflowsFeatureManager,
                                 @ComponentImport final SpaceManager spaceManager,
                                 final DataExtractorManager dataExtractorManager) {
        super(permissionManager, workflowsFeatureManager, spaceManager);
        this.dataExtractorManager = dataExtractorManager;
    }

    /**
     * Marked as allowed in read-only access mode. ADMINISTER is enforced by RestCommand.validate
     * because this method encloses the anonymous command.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Path("/{spaceKey}/populate")
    @PermissionRequired("ADMINISTER")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Long running task started"),
            @ApiResponse(code = 403, message = "User is not administrator"),
            @ApiResponse(code = 400, message = "Space key is null or does not exists"),
            @ApiResponse(code = 500, message = "Error starting the job")
    })
    public Response startSpacePropertiesPopulationJob(@PathParam("spaceKey") final String spaceKey) {

        final Space space = spaceManager.getSpace(spaceKey);
        // An unknown key yields no space, and the 400 carries no body.
        if (space == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Passing the key makes validate look the space up again and check against it rather than
        // the application.
        return new RestCommand(spaceKey) {
            @Override
            public Response doExecute() {

                LongRunningTaskId taskId = dataExtractorManager.launchPopulatorTaskForSpace(space);
                return buildRestDataExtractorPopulationJobResponse(taskId.toString());
            }
        }.execute();
    }

    /**
     * Wraps the task id string in a RestPopulationJob and returns it as a 200 JSON entity.
     */
    protected Response buildRestDataExtractorPopulationJobResponse(final String jobId) {
        final RestPopulationJob restPopulationJob = new RestPopulationJob(jobId);
        return Response.ok().entity(restPopulationJob).type(MediaType.APPLICATION_JSON).build();
    }
}
