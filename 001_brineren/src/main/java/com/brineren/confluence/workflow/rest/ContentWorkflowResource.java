package com.brineren.confluence.workflow.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.AbstractContentWorkflowResources;
import com.brineren.confluence.adhocworkflows.rest.model.ApprovalRequest;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.api.contracts.CredentialManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.RestWorkflowCommand;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.accessor.ContentWorkflowAccessor;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.Assignee;
import com.brineren.workflow.model.SignatureType;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * The workflow of one page or blog post over REST: its status, and the approvals, state selections
 * and tasks of its current state. Every call needs view permission on the content (the class marker,
 * checked by {@link com.brineren.confluence.util.RestCommand}) and a space whose workflows the user may
 * see ({@link WorkflowVisibilityPermissionsRequired}, checked by {@link RestWorkflowCommand}); without a
 * licence the reply is 400 with the licence message. What the user may do beyond that is the
 * workflow's own rules: a rule that fails gives 400 with its message.
 * <p>
 * Each action answers with the page status afterwards, expanded as its expand parameter says.
 * </p>
 * <p>
 * The e-signature service is taken when the site has it: none of these calls uses it. An approval that
 * asks for an e-signature is checked by the credential manager.
 * </p>
 */
@Path("/content")
@PermissionRequired({"VIEW"})
public class ContentWorkflowResource extends AbstractContentWorkflowResources {

    private final ContentWorkflowAccessor contentWorkflowAccessor;
    private final AdhocWorkflowsLicenseManager licenseManager;
    private final ApprovalManager approvalManager;
    private final StateSelectionManager stateSelectionManager;
    private final TaskService taskService;
    private final UserAccessor userAccessor;
    private final CredentialManager credentialManager;

    public ContentWorkflowResource(@ComponentImport PageManager pageManager,
                                   @ComponentImport PermissionManager permissionManager, WorkflowPermissionManager workflowPermissionManager,
                                   @ComponentImport SpaceManager spaceManager,
                                   @ComponentImport SpacePermissionManager spacePermissionManager,
                                   @ComponentImport AccessModeService accessModeService, WorkflowsFeatureManager workflowsFeatureManager,
                                   WorkflowConfigurationManager workflowConfigurationManager, WorkflowHandler workflowHandler,
                                   UserSearchManager userSearchManager, @ComponentImport BootstrapManager bootstrapManager,
                                   @ComponentImport WikiStyleRenderer wikiStyleRenderer,
                                   InternalWorkflowParameterManager workflowParameterManager, AdhocWorkflowManager adhocWorkflowManager,
                                   WorkflowTemplateManager workflowTemplateManager, WorkflowAccessor workflowAccessor,
                                   WorkflowContainerManager workflowContainerManager,
                                   ESignaturesConfigurationManager eSignaturesConfigurationManager, Optional<ESignaturesService> eSignaturesService,
                                   DefaultApprovalRolesManager defaultApprovalRolesManager, ComalaI18nBean comalaI18nBean,
                                   ContentWorkflowAccessor contentWorkflowAccessor, AdhocWorkflowsLicenseManager licenseManager,
                                   ApprovalManager approvalManager, StateSelectionManager stateSelectionManager, TaskService taskService,
                                   @ComponentImport UserAccessor userAccessor, CredentialManager credentialManager) {
        super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager,
                accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler,
                userSearchManager, bootstrapManager, wikiStyleRenderer, workflowParameterManager, adhocWorkflowManager,
                workflowTemplateManager, workflowAccessor, workflowContainerManager, eSignaturesConfigurationManager,
                eSignaturesService.orElse(null), defaultApprovalRolesManager, comalaI18nBean);
        this.contentWorkflowAccessor = contentWorkflowAccessor;
        this.licenseManager = licenseManager;
        this.approvalManager = approvalManager;
        this.stateSelectionManager = stateSelectionManager;
        this.taskService = taskService;
        this.userAccessor = userAccessor;
        this.credentialManager = credentialManager;
    }

    /**
     * The workflow status of the content; 204 when it has no workflow.
     *
     * @param expand        comma-separated parts to add to the current state: states, approvals,
     *                      actions, tasks
     * @param admin         whether the parameters of the next transitions are included
     * @param publishedView whether the status is that of the published version
     */
    @GET
    @WorkflowVisibilityPermissionsRequired
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contentId}/status")
    public Response getContentStatus(@PathParam("contentId") long contentId, @QueryParam("expand") final String expand,
                                     @QueryParam("admin") final boolean admin, @QueryParam("publishedView") final boolean publishedView) {
        final AbstractPage page = pageManager.getAbstractPage(contentId);
        return new ContentCommand(page) {
            @Override
            protected Response doInContent() {
                return makeStatusResponse(page, admin, publishedView, expand);
            }
        }.execute(spaceKeys(page));
    }

    /**
     * Approves the named approval of the current state (the first one when no name is given) with the
     * request's note as comment, signed with the request's user and password when the approval asks for
     * an e-signature.
     */
    @POST
    @WorkflowVisibilityPermissionsRequired
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contentId}/approve")
    public Response approve(@PathParam("contentId") long contentId, @QueryParam("expand") final String expand,
                            final ApprovalRequest approvalRequest) {
        final AbstractPage page = pageManager.getAbstractPage(contentId);
        return new ContentCommand(page) {
            @Override
            protected Response doInContent() throws WorkflowException {
                decide(page, approvalRequest, true);
                return makeStatusResponse(page, false, false, expand);
            }
        }.execute(spaceKeys(page));
    }

    /**
     * Rejects the named approval of the current state, as {@link #approve} approves it.
     */
    @POST
    @WorkflowVisibilityPermissionsRequired
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contentId}/reject")
    public Response reject(@PathParam("contentId") long contentId, @QueryParam("expand") final String expand,
                           final ApprovalRequest approvalRequest) {
        final AbstractPage page = pageManager.getAbstractPage(contentId);
        return new ContentCommand(page) {
            @Override
            protected Response doInContent() throws WorkflowException {
                decide(page, approvalRequest, false);
                return makeStatusResponse(page, false, false, expand);
            }
        }.execute(spaceKeys(page));
    }

    /**
     * Assigns the request's assignees (each in its role, if any) to the named approval of the current
     * state, with the request's note as comment.
     */
    @POST
    @WorkflowVisibilityPermissionsRequired
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contentId}/assign")
    public Response assign(@PathParam("contentId") long contentId, @QueryParam("expand") final String expand,
                           final ApprovalRequest approvalRequest) {
        final AbstractPage page = pageManager.getAbstractPage(contentId);
        return new ContentCommand(page) {
            @Override
            protected Response doInContent() throws WorkflowException {
                ApprovalRequest request = approvalRequest != null ? approvalRequest : new ApprovalRequest();
                PageWorkflows pageWorkflows = getPageWorkflows(page);
                for (Assignee assignee : assignees(request)) {
                    ConfluenceUser user = userAccessor.getUserByName(assignee.username);
                    if (user == null) {
                        throw new WorkflowException("No user " + assignee.username + " to assign");
                    }
                    approvalManager.assignApproval(page, pageWorkflows, request.getName(), user, assignee.rolename, request.getNote(), null);
                }
                return makeStatusResponse(page, false, false, expand);
            }
        }.execute(spaceKeys(page));
    }

    /**
     * Moves the content to the state the request names, one the current state offers the user, with
     * the request's note as comment and, when given, its assignees and due date for the new state.
     */
    @POST
    @WorkflowVisibilityPermissionsRequired
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contentId}/state")
    public Response selectState(@PathParam("contentId") long contentId, @QueryParam("expand") final String expand,
                                final ApprovalRequest approvalRequest) {
        final AbstractPage page = pageManager.getAbstractPage(contentId);
        return new ContentCommand(page) {
            @Override
            protected Response doInContent() throws WorkflowException {
                ApprovalRequest request = approvalRequest != null ? approvalRequest : new ApprovalRequest();
                stateSelectionManager.selectState(getPageWorkflows(page), request.getName(), request.getNote(), makeAssignment(request));
                return makeStatusResponse(page, false, false, expand);
            }
        }.execute(spaceKeys(page));
    }

    /**
     * Completes the task of the current state with that id, with the request's note as comment.
     */
    @POST
    @WorkflowVisibilityPermissionsRequired
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contentId}/tasks/{taskId}/complete")
    public Response completeTask(@PathParam("contentId") long contentId, @PathParam("taskId") final String taskId,
                                 @QueryParam("expand") final String expand, final ApprovalRequest approvalRequest) {
        final AbstractPage page = pageManager.getAbstractPage(contentId);
        return new ContentCommand(page) {
            @Override
            protected Response doInContent() throws WorkflowException {
                taskService.completeTask(page, taskId, approvalRequest != null ? approvalRequest.getNote() : null);
                return makeStatusResponse(page, false, false, expand);
            }
        }.execute(spaceKeys(page));
    }

    private Response makeStatusResponse(AbstractPage page, boolean admin, boolean publishedView, String expand) {
        WorkflowAction workflowAction = makeWorkflowAction(page, admin, false, publishedView);
        ContentWorkflowResponse response = contentWorkflowAccessor.makeContentWorkflowResponse(page, workflowAction, admin, expand);
        if (response == null) {
            return Response.noContent().build();
        }
        return Response.ok(response).build();
    }

    /**
     * Records the current user's decision on the named approval of the current state (the first when no
     * name is given), after checking the e-signature the approval asks for.
     */
    private void decide(AbstractPage page, ApprovalRequest approvalRequest, boolean approved) throws WorkflowException {
        ApprovalRequest request = approvalRequest != null ? approvalRequest : new ApprovalRequest();
        PageWorkflows pageWorkflows = getPageWorkflows(page);
        DecoratedApprovalCheck approval = null;
        for (DecoratedApprovalCheck approvalCheck : approvalManager.getDecoratedApprovalChecks(pageWorkflows, false, true)) {
            if (approval == null && (StringUtils.isBlank(request.getName()) || approvalCheck.getName().equals(request.getName()))) {
                approval = approvalCheck;
            }
        }
        if (approval == null) {
            throw new WorkflowException("The current state of " + page.getTitle() + " has no approval " + StringUtils.defaultString(request.getName()));
        }
        checkSignature(approval.getSignatureType(), request);
        approvalManager.approvePage(page, approval.getApproval(), approved, request.getNote(), AuthenticatedUserThreadLocal.get(),
                false, false, false, false);
    }

    /**
     * A signed approval needs the current user's password (and, for user and password, the current
     * user's name), as the site's e-signature configuration checks them.
     */
    private void checkSignature(SignatureType signatureType, ApprovalRequest request) throws WorkflowException {
        if (signatureType == null || signatureType == SignatureType.NONE) {
            return;
        }
        if ((signatureType == SignatureType.USERID_AND_PASSWORD && !credentialManager.checkUserCredential(request.getUser()))
                || !credentialManager.checkPasswordCredential(request.getPassword())) {
            throw new WorkflowException(comalaI18nBean.getText("com.brineren.workflow.esignature.invalid"));
        }
    }

    /**
     * The assignees and due date of the request for a state, or null when it gives neither.
     */
    private Assignment makeAssignment(ApprovalRequest request) throws WorkflowException {
        String users = assignees(request).stream().map(assignee -> assignee.username)
                .filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
        Date dueDate = parseDate(request.getDueDate());
        if (users.isEmpty() && dueDate == null) {
            return null;
        }
        return new Assignment(AuthenticatedUserThreadLocal.getUsername(), new Date(), StringUtils.trimToNull(users), null, null, dueDate);
    }

    private List<Assignee> assignees(ApprovalRequest request) {
        if (request.getAssignees() == null) {
            return Collections.emptyList();
        }
        return Stream.of(request.getAssignees()).filter(assignee -> assignee != null && StringUtils.isNotBlank(assignee.username))
                .collect(Collectors.toList());
    }

    private PageWorkflows getPageWorkflows(AbstractPage page) throws WorkflowException {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null) {
            throw new WorkflowException("The page " + page.getTitle() + " has no workflow");
        }
        return pageWorkflows;
    }

    private static List<String> spaceKeys(AbstractPage page) {
        return page != null ? Collections.singletonList(page.getSpaceKey()) : null;
    }

    /**
     * A call on one content, declared as an anonymous class inside the resource method, so that the
     * markers of the method and of this resource are checked against the content before it runs.
     */
    private abstract class ContentCommand extends RestWorkflowCommand {
        private final AbstractPage page;

        ContentCommand(AbstractPage page) {
            super(ContentWorkflowResource.this.workflowsFeatureManager, ContentWorkflowResource.this.permissionManager,
                    ContentWorkflowResource.this.workflowPermissionManager, ContentWorkflowResource.this.spaceManager);
            this.page = page;
        }

        @Override
        public Object getValidationTarget() {
            return page;
        }

        @Override
        public Response doExecute() throws WorkflowException {
            if (!licenseManager.isLicensed()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(licenseManager.getLicenseStatus().getMessageHtml()).build();
            }
            return doInContent();
        }

        protected abstract Response doInContent() throws WorkflowException;
    }
}
