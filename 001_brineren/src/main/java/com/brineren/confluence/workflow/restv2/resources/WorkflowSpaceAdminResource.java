/*
 * Serves REST endpoints under /space for space administrators to list, read, create, update, copy,
 * activate, deactivate, hide, show, delete and restore space workflows, to manage page workflow
 * templates, and to list a remote workflow repository. Every endpoint except restoreWorkflowBackup
 * builds a RestSpaceCommand keyed by the space key and calls execute(); restoreWorkflowBackup uses
 * a plain RestCommand. The work is handed to WorkflowService, the template manager or the
 * container manager. Results are turned into JSON by the shared workflow mapper or the inherited
 * toRest helpers. Write endpoints validate the incoming JSON through the markup manager and turn
 * it into macro markup before the service sees it. Several state-changing endpoints then read the
 * workflow again, so the response shows its new state.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.api.DefaultWorkflowTemplateManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.DefaultWorkflowService;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflow.restv2.accessor.MarkupValidationException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestInstructions;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Handles operations on space definitions
 *
 */
@WorkflowsAppRequired
@Path("/space")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@PermissionRequired("ADMINISTER")
public class WorkflowSpaceAdminResource extends AbstractRestResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowSpaceAdminResource.class);

    // Space workflow operations: list, read, activate, copy, update, delete and restore.
    private final WorkflowService workflowService;
    // Used by savePageTemplate, which casts it to DefaultWorkflowTemplateManager.
    private final WorkflowTemplateManager workflowTemplateManager;
    // Only supplies the remote repository listing.
    private final WorkflowContainerManager workflowContainerManager;

    // No-argument constructor for injection. It looks up the template manager by the bean name
    // "workflowTemplateManager", matching the @Qualifier on the Spring constructor, so both paths
    // get the same bean.
    @Inject
    public WorkflowSpaceAdminResource() {

        this.workflowService = PluginContainerManager.getComponent(WorkflowService.class);
        this.workflowTemplateManager = PluginContainerManager.getComponent("workflowTemplateManager", WorkflowTemplateManager.class);
        this.workflowContainerManager = PluginContainerManager.getComponent(WorkflowContainerManager.class);
    }

    // Spring constructor; permission, space, page, markup, feature and i18n collaborators go to
    // the superclass, and spaceManager and workflowMarkupManager are used from there below.
    @Autowired
    public WorkflowSpaceAdminResource(@ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager,
            WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, WorkflowService workflowService,
            @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager, WorkflowContainerManager workflowContainerManager,
            ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);

        this.workflowService = workflowService;
        this.workflowTemplateManager = workflowTemplateManager;
        this.workflowContainerManager = workflowContainerManager;
    }

    @GET
    @Path("/{spaceKey}")
    public Response getWorkflows(@PathParam("spaceKey") final String spaceKey) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // A null list from the service becomes a 200 with an empty JSON array; getWorkflow
                // answers the same case with 204.
                List<Workflow> spaceWorkflows = workflowService.getWorkflows(spaceKey);
                if (spaceWorkflows == null) {
                    return Response.ok(Collections.emptyList()).build();
                }
                try {
                    // Each workflow is mapped with the inherited toRest, and a mapping failure is
                    // handed to handleException.
                    return Response.ok().entity(spaceWorkflows.stream().map(WorkflowSpaceAdminResource.this::toRest).collect(Collectors.toList())).build();
                } catch (MapperException ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @GET
    @Path("/{spaceKey}/available")
    public Response getAvailableWorkflows(@PathParam("spaceKey") final String spaceKey) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // Only templates that pass filterOnlyValidWorkflows are returned; if none pass,
                // the response is an empty array with no mapping done.
                List<Workflow> spaceWorkflows = workflowService.filterOnlyValidWorkflows(workflowService.getAvailableWorkflowsTemplates(spaceKey));
                if (spaceWorkflows.isEmpty()) {
                    return Response.ok(Collections.emptyList()).build();
                }
                try {
                    // peek runs lazily during collect, so each workflow has its read-ack macro
                    // moved just before toAbstractRest maps it. The service's workflow objects are
                    // changed in place.
                    return Response.ok().entity(spaceWorkflows.stream().peek(WorkflowSpaceAdminResource.this::moveReadAckMacroOutsideState).map(WorkflowSpaceAdminResource.this::toAbstractRest)
                            .collect(Collectors.toList())).build();
                } catch (MapperException ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @GET
    @Path("/{spaceKey}/{workflowId}")
    public Response getWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                List<Workflow> spaceWorkflows = workflowService.getWorkflows(spaceKey);
                if (spaceWorkflows == null) {
                    // With no workflow list for the space there is nothing to search, so the
                    // response is 204.
                    return Response.noContent().build();
                }

                // Selecting the workflow that matches workflowId and building the response is left
                // to the inherited getSingleWorkflowResponse.
                return getSingleWorkflowResponse(spaceWorkflows, workflowId);
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/pagetemplates")
    public Response getPageWorkflowTemplates(@PathParam("spaceKey") final String spaceKey) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // Same shape as getWorkflows, but for page workflow templates: null becomes an
                // empty array.
                List<Workflow> pageWorkflows = workflowService.getPageWorkflowTemplates(spaceKey);
                if (pageWorkflows == null) {
                    return Response.ok(Collections.emptyList()).build();
                }
                try {
                    return Response.ok().entity(pageWorkflows.stream().map(WorkflowSpaceAdminResource.this::toRest).collect(Collectors.toList())).build();
                } catch (MapperException ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/activate")
    public Response activateWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws WorkflowException {
                // After activating, the response comes from getWorkflow(spaceKey, workflowId), so
                // the caller sees the workflow as it stands after the change.
                workflowService.activateWorkflow(spaceKey, workflowId);
                return getWorkflow(spaceKey, workflowId);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/deactivate")
    public Response deactivateWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // Deactivation mirrors activation, but doExecute declares no checked exception
                // here.
                workflowService.deactivateWorkflow(spaceKey, workflowId);
                return getWorkflow(spaceKey, workflowId);
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/hide")
    public Response hideWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws WorkflowException {
                // Hiding affects the template; the response re-reads just that workflow from the
                // service and maps it with toRest.
                workflowService.hideWorkflowTemplate(spaceKey, workflowId);
                return Response.ok(toRest(workflowService.getWorkflow(spaceKey, workflowId))).build();
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/{workflowId}/show")
    public Response showWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws WorkflowException {
                // The counterpart of hideWorkflow, with a response built the same way.
                workflowService.showWorkflowTemplate(spaceKey, workflowId);
                return Response.ok(toRest(workflowService.getWorkflow(spaceKey, workflowId))).build();
            }
        }.execute();
    }

    /**
     * Copy a workflow to this space. The workflowId indicates the workflow
     * that is to be copied whereas the spaceKey indicates the
     * destination space.
     */
    @POST
    @Path("/{spaceKey}/{workflowId}/copy")
    public Response copyWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId, @QueryParam("active") final boolean active) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException {
                // When the active query parameter is absent, JAX-RS gives the primitive false. The
                // response then looks up the source workflowId in the destination space.
                workflowService.copyWorkflowToSpace(spaceKey, workflowId, active);
                return getWorkflow(spaceKey, workflowId);
            }
        }.execute();
    }

    @WorkflowsLiteAppRequired
    @PUT
    @Path("/{spaceKey}/{workflowId}")
    public Response updateWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId, RestWorkflow jsonMarkup) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException, MarkupValidationException {
                // Validation runs first, so invalid JSON throws MarkupValidationException before
                // any mapping or service call.
                workflowMarkupManager.validateJsonMarkup(jsonMarkup);
                com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                String handle = workflowId;
                String name = workflow.getName();
                String description = workflow.getDescription();
                // The service receives macro markup, not JSON, so the mapped workflow is rendered
                // back to its macro string.
                String markup = workflow.toMacro().toString();
                // The path workflowId is passed as the handle; name and description come from the
                // submitted JSON.
                Workflow updatedWorkflow = workflowService.updateWorkflow(spaceKey, handle, name, description, null, markup, true, true, false);
                // The service returns the library model type, which is cast so the mapper can turn
                // it into JSON.
                return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) updatedWorkflow)).build();
            }
        }.execute();
    }

    @PUT
    @Path("/{spaceKey}/restore-backup/{workflowId}")
    public Response restoreWorkflowBackup(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {
        // Unlike the other endpoints, this command is not built with the space key; the key is
        // used only in the service call.
        return new RestCommand() {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException {
                // The restored workflow is cast to the Confluence Workflow type before mapping.
                com.brineren.confluence.workflow.Workflow updatedWorkflow = (com.brineren.confluence.workflow.Workflow) workflowService.restoreWorkflowBackup(spaceKey, workflowId);
                return Response.ok(Mappers.workflowMapper.toRest(updatedWorkflow)).build();
            }
        }.execute();
    }

    @POST
    @Path("/{spaceKey}/")
    public Response addSpaceWorkflow(@PathParam("spaceKey") final String spaceKey, RestWorkflow jsonMarkup) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws com.brineren.workflow.WorkflowException, MarkupValidationException {
                // Same validate-then-map order as updateWorkflow.
                workflowMarkupManager.validateJsonMarkup(jsonMarkup);
                com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(jsonMarkup);
                String markup = workflow.toMacro().toString();
                // Only the space key and the macro markup are passed; the created workflow the
                // service returns is what gets mapped back.
                Workflow createdWorkflow = workflowService.addSpaceWorkflow(spaceKey, markup);
                return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) createdWorkflow)).build();
            }
        }.execute();
    }

    @GET
    @Path("/{spaceKey}/pagetemplate/{workflowId}")
    public Response getPageTemplate(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    // A null result gives 204. A WorkflowException becomes a 400 whose body is the
                    // HTML-escaped exception message.
                    Workflow workflow = workflowService.getWorkflow(spaceKey, workflowId);
                    if (workflow != null) {
                        return Response.ok(Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) workflow)).build();
                    } else {
                        return Response.noContent().build();
                    }
                } catch (WorkflowException e) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
        }.execute();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{spaceKey}/pagetemplate")
    public Response savePageTemplate(@PathParam("spaceKey") final String spaceKey, RestWorkflow restWorkflow) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() throws MarkupValidationException {
                // Only done when instructions are present; a null instructions block is passed on
                // unchanged.
                if (restWorkflow.instructions != null) {
                    // Rebuild the instructions from their own title, body and style
                    restWorkflow.instructions = new RestInstructions(restWorkflow.instructions.title, restWorkflow.instructions.body, restWorkflow.instructions.style);
                }
                // Validation runs after the rebuild, so the rebuilt instructions are what get
                // validated and mapped.
                workflowMarkupManager.validateJsonMarkup(restWorkflow);
                com.brineren.confluence.workflow.Workflow workflow = Mappers.workflowMapper.fromRest(restWorkflow);
                try {
                    ((DefaultWorkflowTemplateManager) workflowTemplateManager).addWorkflowTemplate(spaceManager.getSpace(spaceKey), workflow);
                } catch (com.brineren.workflow.WorkflowException e) {
                    // The service message is HTML-escaped before it is placed in the 400 body.
                    return Response.status(Response.Status.BAD_REQUEST).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
                // The key is derived from the SPACE_TEMPLATE type and the workflow only after the
                // template has been added, so it is set on the object returned to the caller.
                workflow.setKey(DefaultWorkflowService.createHandle(com.brineren.confluence.workflow.Workflow.WorkflowType.SPACE_TEMPLATE, workflow));
                return Response.ok(Mappers.workflowMapper.toRest(workflow)).build();
            }
        }.execute();
    }

    @DELETE
    @Path("/{spaceKey}/{workflowId}")
    public Response deleteWorkflow(@PathParam("spaceKey") final String spaceKey, @PathParam("workflowId") final String workflowId) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // The response is 204 after the service call, whether or not a workflow with that
                // id existed.
                workflowService.deleteWorkflow(spaceKey, workflowId);
                return Response.noContent().build();
            }
        }.execute();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{spaceKey}/workflows/repo")
    public Response loadRepositoryWorkflows(@PathParam("spaceKey") final String spaceKey, @QueryParam("categoryId") final String categoryId,
            @QueryParam("refresh") final String refresh) {
        return new RestSpaceCommand(spaceKey)
        {
            @Override
            public Response doExecute() {
                // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
                // or other value means no reload.
                boolean reload = Boolean.parseBoolean(refresh);
                // categoryId is null when the query parameter is absent, and it is passed to the
                // container manager as is.
                RestRemoteWorkflowsRepository restRemoteWorkflowsRepository = workflowContainerManager.getRestRemoteWorkflows(reload, categoryId, spaceKey);
                // The JSON type is set on the response itself as well as by @Produces.
                return Response.ok().entity(restRemoteWorkflowsRepository).type(MediaType.APPLICATION_JSON).build();
            }
        }.execute();
    }
}
