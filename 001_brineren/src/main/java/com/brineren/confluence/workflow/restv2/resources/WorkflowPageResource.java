/*
 * Serves REST endpoints under /page that read, create and update the workflow attached to one
 * Confluence page, exchanged as RestWorkflow JSON. Each endpoint builds a RestPageCommand from the
 * content id and calls execute(), which runs the overridden doExecute. Inside doExecute, the page
 * is looked up through the inherited page manager, and the workflow is converted between its
 * domain form and JSON by the shared workflow mapper. Create and update both go through
 * savePageWorkflow and differ only in the flag they pass. A missing page gives 204 No Content, and
 * workflow or mapping failures are logged and become a bare 500.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles operations on workflow page instances
 *
 */
@WorkflowsAppRequired
@Path("/page")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@PermissionRequired("EDIT")
public class WorkflowPageResource extends AbstractRestResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowPageResource.class);

    // Loads and saves page workflows; set once by whichever constructor builds the resource.
    private final AdhocWorkflowManager adhocWorkflowManager;

    // No-argument constructor for injection: it fetches the adhoc workflow manager from the plugin
    // container and implicitly calls the superclass no-argument constructor.
    @Inject
    public WorkflowPageResource() {

        this.adhocWorkflowManager = PluginContainerManager.getComponent(AdhocWorkflowManager.class);
    }

    // Spring constructor; the first six collaborators go to the superclass, which supplies the
    // pageManager used in doExecute below.
    @Autowired
    public WorkflowPageResource(@ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager,
            AdhocWorkflowManager adhocWorkflowManager, WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, ComalaI18nBean comalaI18nBean) {

        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);

        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    @WorkflowsLiteAppRequired
    @GET
    @Path("/{contentId}")
    public Response getPageWorkflow(@PathParam("contentId") final Long contentId) {

        // The anonymous command only defines doExecute; execute() is what runs it for this content
        // id.
        return new RestPageCommand(contentId) {
            @Override
            public Response doExecute() {

                AbstractPage page = pageManager.getAbstractPage(contentId);

                if (page == null) {
                    // A content id with no page gives 204 rather than an error, so callers must
                    // handle an empty body.
                    return Response.status(Response.Status.NO_CONTENT).build();
                }

                try {
                    Workflow workflow = adhocWorkflowManager.getPageWorkflow(page, true);
                    // The macro is moved on the domain workflow before mapping, so the JSON
                    // reflects the moved position.
                    moveReadAckMacroOutsideState(workflow);
                    RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);
                    return Response.ok().entity(restWorkflow).build();
                } catch (WorkflowException ex) {
                    log.error("Error getting page workflow", ex);
                    // Callers get an empty 500; the cause appears only in the log.
                    return Response.serverError().build();
                } catch (MapperException mEx) {
                    log.error("Mapper error trying to restify a workflow", mEx);
                    return Response.serverError().build();
                }
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @PUT
    @Path("/{contentId}")
    public Response updatePageWorkflow(@PathParam("contentId") final Long contentId, RestWorkflow jsonMarkup) {

        // Update passes false for setInitialialState; create passes true.
        return savePageWorkflow(contentId, jsonMarkup, false);
    }

    @POST
    @Path("/{contentId}")
    public Response createPageWorkflow(@PathParam("contentId") final Long contentId, RestWorkflow jsonMarkup) {

        return savePageWorkflow(contentId, jsonMarkup, true);
    }

    // Shared body of create and update: map the JSON to a domain workflow, save it on the page,
    // then return the saved result mapped back to JSON.
    @WorkflowsLiteAppRequired
    private Response savePageWorkflow(final Long contentId, RestWorkflow jsonMarkup, boolean setInitialialState) {

        return new RestPageCommand(contentId) {
            @Override
            public Response doExecute() {

                AbstractPage page = pageManager.getAbstractPage(contentId);

                if (page == null) {
                    return Response.status(Response.Status.NO_CONTENT).build();
                }

                try {
                    // Mapping runs before saving, so a MapperException here means nothing was
                    // written.
                    Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                    com.brineren.workflow.model.Workflow updatedWorkflow = adhocWorkflowManager.savePageWorkflow(page, workflow, setInitialialState);
                    // The manager returns the library model type, so it is cast to the Confluence
                    // Workflow the mapper accepts; the response echoes the saved workflow, not the
                    // submitted JSON.
                    return Response.ok(Mappers.workflowMapper.toRest((Workflow) updatedWorkflow)).build();
                } catch (WorkflowException ex) {
                    log.error("Error creating/updating page workflow", ex);
                    return Response.serverError().build();
                } catch (MapperException mEx) {
                    log.error("Mapper error trying to restify a workflow", mEx);
                    return Response.serverError().build();
                }
            }
        }.execute();
    }
}
