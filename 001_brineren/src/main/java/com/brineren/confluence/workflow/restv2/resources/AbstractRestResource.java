package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the workflow REST resources (v2). Endpoints wrap their work in a command, which checks the edition
 * the resource or method asks for ({@code WorkflowsAppRequired}, {@code WorkflowsLiteAppRequired}) and the
 * {@code PermissionRequired} permissions against the command's target (the application, a page or a space)
 * before the work runs.
 */
public abstract class AbstractRestResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractRestResource.class);

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;
    protected final PageManager pageManager;
    protected final WorkflowMarkupManager workflowMarkupManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final ComalaI18nBean comalaI18nBean;

    /**
     * For resources created without constructor injection: the managers come from the plugin container.
     */
    public AbstractRestResource() {
        this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
        this.pageManager = PluginContainerManager.getComponent(PageManager.class);
        this.workflowMarkupManager = PluginContainerManager.getComponent(WorkflowMarkupManager.class);
        this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        this.comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
    }

    public AbstractRestResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
            WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, ComalaI18nBean comalaI18nBean) {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    protected RestWorkflow toRest(com.brineren.workflow.model.Workflow workflow) throws MapperException {
        return Mappers.workflowMapper.toRest(asModel(workflow));
    }

    /**
     * The workflow as it is listed for choosing: its handle, name, description and whether it is active.
     */
    protected RestWorkflow toAbstractRest(com.brineren.workflow.model.Workflow workflow) throws MapperException {
        Workflow model = asModel(workflow);
        RestWorkflow restWorkflow = new RestWorkflow();
        restWorkflow.id = model.getKey();
        restWorkflow.name = model.getName();
        restWorkflow.description = model.getDescription();
        restWorkflow.active = model.isActive();
        return restWorkflow;
    }

    /**
     * Makes the read confirmation of the final state the workflow's own, as the REST form keeps it, unless the
     * workflow has one of its own already.
     */
    protected void moveReadAckMacroOutsideState(com.brineren.workflow.model.Workflow workflow) {
        if (!(workflow instanceof Workflow)) {
            return;
        }
        Workflow model = (Workflow) workflow;
        State finalState = model.getStatesContainer().getFinalState();
        ReadAck readAck = finalState == null ? null : finalState.getReadAck();
        if (readAck != null && model.getReadAck() == readAck) {
            model.setReadAck(readAck);
            finalState.setReadAck(null);
        }
    }

    /**
     * The workflow of that handle (or name) among the workflows; 404 when there is none.
     */
    protected Response getSingleWorkflowResponse(List<com.brineren.workflow.model.Workflow> workflows, String workflowId) {
        for (com.brineren.workflow.model.Workflow workflow : workflows) {
            if (workflow instanceof Workflow && (workflowId.equals(((Workflow) workflow).getKey()) || workflowId.equals(workflow.getName()))) {
                try {
                    return Response.ok(toRest(workflow)).build();
                } catch (MapperException ex) {
                    return handleException(ex);
                }
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    protected Response handleException(Exception ex) {
        log.error("Error mapping a workflow to its REST form", ex);
        return Response.serverError().entity(ex.getMessage() != null ? StringEscapeUtils.escapeHtml4(ex.getMessage()) : "Internal server error")
                .type("application/json").build();
    }

    private static Workflow asModel(com.brineren.workflow.model.Workflow workflow) throws MapperException {
        if (workflow != null && !(workflow instanceof Workflow)) {
            throw new MapperException("The workflow " + workflow.getName() + " cannot be read: " + workflow.getErrorMessage());
        }
        return (Workflow) workflow;
    }

    /**
     * A command of an endpoint: the checks of {@link com.brineren.confluence.util.RestCommand} against the
     * whole application. Must be an anonymous class within the endpoint method, whose annotations it reads.
     */
    public abstract class RestCommand extends com.brineren.confluence.util.RestCommand {

        protected RestCommand() {
            super(AbstractRestResource.this.workflowsFeatureManager, AbstractRestResource.this.permissionManager);
        }

        @Override
        protected RestCommand validate() throws ApplicationPermissionException {
            super.validate();
            return this;
        }

        /**
         * The endpoints of these resources carry their edition and permission markers on the method, which
         * the allow-list of the base command is not made for.
         */
        @Override
        protected void validateAllowedAnnotations() {
        }
    }

    /**
     * A command whose permissions are checked against a page or blog post.
     */
    public abstract class RestPageCommand extends RestCommand {
        private final long contentId;

        public RestPageCommand(long contentId) {
            this.contentId = contentId;
        }

        @Override
        public Object getValidationTarget() {
            return pageManager.getAbstractPage(contentId);
        }
    }

    /**
     * A command whose permissions are checked against a space.
     */
    public abstract class RestSpaceCommand extends RestCommand {
        private final String spaceKey;

        public RestSpaceCommand(String spaceKey) {
            this.spaceKey = spaceKey;
        }

        @Override
        public Object getValidationTarget() {
            return spaceManager.getSpace(spaceKey);
        }
    }
}
