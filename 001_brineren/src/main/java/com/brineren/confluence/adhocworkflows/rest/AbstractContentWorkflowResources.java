/*
 * Builds the page-level workflow replies for REST resources: the templates a page may take and a
 * WorkflowAction describing the current user's view of the page's workflow. makeWorkflowAction
 * reads the user from the request thread, the status from the workflow handler and the page's
 * workflows from the accessor. A page without workflows returns early, with templates listed only
 * when an ad hoc workflow is allowed. Otherwise it adds the states, transition parameters,
 * approvals and contributors, and addApprovers merges each approval's assignments with its latest
 * decisions. Services come either from the plugin container (no-argument constructor) or from the
 * caller.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.Approver;
import com.brineren.confluence.adhocworkflows.rest.model.Template;
import com.brineren.confluence.adhocworkflows.rest.model.Templates;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RequireApprovalComment;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.AssignedApprover;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the REST resources about the workflow of a page: the templates a page can take, and
 * what the current user can do on the page.
 */
public abstract class AbstractContentWorkflowResources extends AbstractAdhocResources {

    /**
     * These services are final and set once by whichever constructor runs.
     */
    protected final WikiStyleRenderer wikiStyleRenderer;

    protected final InternalWorkflowParameterManager workflowParameterManager;

    protected final AdhocWorkflowManager adhocWorkflowManager;

    protected final com.brineren.workflow.template.WorkflowTemplateManager workflowTemplateManager;

    protected final WorkflowAccessor workflowAccessor;

    protected final WorkflowContainerManager workflowContainerManager;

    protected final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    protected final ESignaturesService eSignaturesService;

    protected final DefaultApprovalRolesManager defaultApprovalRolesManager;

    /**
     * Each service is looked up from the plugin container when the resource is constructed.
     */
    public AbstractContentWorkflowResources() {
        this.wikiStyleRenderer = PluginContainerManager.getComponent(WikiStyleRenderer.class);
        this.workflowParameterManager = PluginContainerManager.getComponent(InternalWorkflowParameterManager.class);
        this.adhocWorkflowManager = PluginContainerManager.getComponent(AdhocWorkflowManager.class);
        this.workflowTemplateManager = PluginContainerManager.getComponent(com.brineren.workflow.template.WorkflowTemplateManager.class);
        this.workflowAccessor = PluginContainerManager.getComponent(WorkflowAccessor.class);
        this.workflowContainerManager = PluginContainerManager.getComponent(WorkflowContainerManager.class);
        this.eSignaturesConfigurationManager = PluginContainerManager.getComponent(ESignaturesConfigurationManager.class);
        this.eSignaturesService = PluginContainerManager.getComponent(ESignaturesService.class);
        this.defaultApprovalRolesManager = PluginContainerManager.getComponent(DefaultApprovalRolesManager.class);
    }

    /**
     * The shared services go up to AbstractAdhocResources, and the rest are kept in this class's
     * fields.
     */
    public AbstractContentWorkflowResources(
            PageManager pageManager,
            PermissionManager permissionManager,
            WorkflowPermissionManager workflowPermissionManager,
            SpaceManager spaceManager,
            SpacePermissionManager spacePermissionManager,
            AccessModeService accessModeService,
            WorkflowsFeatureManager workflowsFeatureManager,
            WorkflowConfigurationManager workflowConfigurationManager,
            WorkflowHandler workflowHandler,
            UserSearchManager userSearchManager,
            BootstrapManager bootstrapManager,
            WikiStyleRenderer wikiStyleRenderer,
            InternalWorkflowParameterManager workflowParameterManager,
            AdhocWorkflowManager adhocWorkflowManager,
            com.brineren.workflow.template.WorkflowTemplateManager workflowTemplateManager,
            WorkflowAccessor workflowAccessor,
            WorkflowContainerManager workflowContainerManager,
            ESignaturesConfigurationManager eSignaturesConfigurationManager,
            ESignaturesService eSignaturesService,
            DefaultApprovalRolesManager defaultApprovalRolesManager,
            ComalaI18nBean comalaI18nBean) {

        super(pageManager,
                permissionManager,
                workflowPermissionManager,
                spaceManager,
                spacePermissionManager,
                accessModeService,
                workflowsFeatureManager,
                workflowConfigurationManager,
                workflowHandler,
                userSearchManager,
                bootstrapManager,
                comalaI18nBean);

        this.wikiStyleRenderer = wikiStyleRenderer;
        this.workflowParameterManager = workflowParameterManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowTemplateManager = workflowTemplateManager;
        this.workflowAccessor = workflowAccessor;
        this.workflowContainerManager = workflowContainerManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;
        this.defaultApprovalRolesManager = defaultApprovalRolesManager;
    }

    /**
     * The workflow templates the page can take: those of its space and the global ones active
     * there.
     */
    protected List<Workflow> getWorkflowTemplates(AbstractPage page) {
        // The available templates are copied into a new ArrayList, so each call returns a separate
        // mutable list.
        return new ArrayList<>(workflowContainerManager.getAvailableWorkflowTemplates(page.getSpace()));
    }

    /**
     * The templates of {@link #getWorkflowTemplates(AbstractPage)} with their descriptions
     * rendered and their states.
     */
    protected Templates getTemplates(AbstractPage page) {
        Templates templates = new Templates();
        for (Workflow template : getWorkflowTemplates(page)) {
            // A null, empty or whitespace-only description gives a null HTML description. Any
            // other description is rendered from wiki markup to XHTML in the page's render
            // context.
            String htmlDescription = StringUtils.isBlank(template.getDescription()) ? null
                    : wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), template.getDescription());
            // Both the raw and the rendered description are kept; Template derives its id from the
            // name.
            templates.add(new Template(template.getName(), template.getDescription(), htmlDescription, template.getWorkflowStates()));
        }
        return templates;
    }

    /**
     * What the current user can do on the page: the page status, the states of its workflow, the
     * approvals of the current state with their approvers, the parameters of the next transitions, and the page's
     * contributors. A page without a workflow gets the templates it can take instead, when it may
     * have a workflow of its own.
     *
     * @param admin whether the parameters of the next transitions are listed
     * @param showParameters whether the client shows the parameters
     * @param publishedView whether the status is that of the published version
     */
    protected WorkflowAction makeWorkflowAction(AbstractPage page, boolean admin, boolean showParameters, boolean publishedView) {
        // The user comes from the request thread and may be null for an anonymous request; it is
        // used only for the admin check.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        WorkflowAction workflowAction = new WorkflowAction();
        workflowAction.setSpaceKey(page.getSpaceKey());
        workflowAction.setSpaceAdmin(canAdminWorkflow(page, user));
        workflowAction.setShowParameters(showParameters);
        // The flag is true only when the configured setting is REQUIRE.
        workflowAction.setRequireApprovalComment(workflowConfigurationManager.getRequireApprovalComment(true) == RequireApprovalComment.REQUIRE);
        workflowAction.setESignature(eSignaturesConfigurationManager.getESignaturesCredentials());

        // publishedView selects the status of the published version rather than of the current
        // draft.
        PageStatus pageStatus = workflowHandler.getPageStatus(page, publishedView, true);
        workflowAction.setPageStatus(pageStatus);

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // A page without workflows gets no states, approvals, parameters or contributors. It gets
        // the templates only when ad hoc workflows are allowed on it.
        if (pageWorkflows == null) {
            if (adhocWorkflowManager.isAdhocWorkflowAllowed(page)) {
                workflowAction.setTemplates(getTemplates(page).getTemplates());
            }
            return workflowAction;
        }
        // The adhoc flag marks a workflow that belongs to the page itself.
        workflowAction.setAdhoc(pageWorkflows.isPageWorkflow());

        StatesContainer statesContainer = pageWorkflows.getStatesContainer();
        State currentState = null;
        // Without a states container, no states are listed and currentState stays null, which
        // later disables tasks.
        if (statesContainer != null) {
            List<String> states = new ArrayList<>();
            for (State state : statesContainer.getVisibleStates()) {
                states.add(state.getName());
            }
            workflowAction.setStates(states);
            // The current state is looked up by the state name in the page status, and a null
            // status leaves it null.
            currentState = pageStatus != null ? pageWorkflows.getState(pageStatus.getStateName()) : null;
        }
        // Tasks are allowed only when a current state was found and is taskable.
        workflowAction.setTasksAllowed(currentState != null && currentState.isTaskable());

        // The parameters are fetched even when currentState is null. hasParameters relies on the
        // returned list being non-null.
        workflowAction.params = workflowParameterManager.getParametersForAnyTransition(page, currentState, admin);
        workflowAction.setHasParameters(!workflowAction.params.isEmpty());

        List<Approval> approvals = new ArrayList<>();
        // ApprovalManager is looked up from the plugin container on each call rather than held in
        // a field.
        ApprovalManager approvalManager = PluginContainerManager.getComponent(ApprovalManager.class);
        for (DecoratedApprovalCheck approvalCheck : approvalManager.getDecoratedApprovalChecks(pageWorkflows, false, true)) {
            Approval approval = new Approval(approvalCheck);
            addApprovers(approval, approvalCheck);
            approvals.add(approval);
        }
        workflowAction.setApprovals(approvals);
        // Signing is flagged when at least one approval has a non-empty signature type, so a page
        // without approvals gives false.
        workflowAction.setHasSigning(approvals.stream().anyMatch(approval -> StringUtils.isNotEmpty(approval.getSignatureType())));

        // Contributors are set only on the path where the page has workflows.
        workflowAction.setContributors(userSearchManager.getContributors(page, true));
        return workflowAction;
    }

    /**
     * The approvers of the approval: those assigned, and those who decided without being assigned, with
     * the comment of their latest decision.
     */
    private void addApprovers(Approval approval, DecoratedApprovalCheck approvalCheck) {
        // Decisions are keyed by lower-cased performer name, so a later decision by the same name
        // in any case replaces an earlier one. The LinkedHashMap keeps the leftover decisions in
        // their original order.
        Map<String, com.brineren.workflow.model.Approval> decisions = new LinkedHashMap<>();
        for (com.brineren.workflow.model.Approval decision : approvalCheck.getMostRecentApprovalsOnly()) {
            decisions.put(decision.getPerformer().toLowerCase(), decision);
        }
        // Assigned approvers come first, in assignment order, and each removes its own decision
        // from the map. For example, with assignments Ann and bob and decisions by ann and Carl,
        // Ann gets ann's comment, bob gets none, and only Carl is left for the loop below.
        for (AssignedApprover assigned : approvalCheck.getAssignments()) {
            Approver approver = new Approver(userSearchManager.makeUser(assigned.getAssignee(), null), assigned, false);
            com.brineren.workflow.model.Approval decision = decisions.remove(assigned.getAssignee().toLowerCase());
            if (decision != null) {
                approver.setComment(decision.getComment());
            }
            approval.addApprover(approver);
        }
        // Each remaining decision comes from someone who was not assigned. They are added under
        // the approval's name, with approved and rejected set as opposites and the mark as
        // "approved" or "rejected".
        for (com.brineren.workflow.model.Approval decision : decisions.values()) {
            Approver approver = new Approver();
            approver.setName(approval.getName());
            approver.setUser(userSearchManager.makeUser(decision.getPerformer(), null));
            approver.setApproved(decision.isApproved());
            approver.setRejected(!decision.isApproved());
            approver.setMark(decision.isApproved() ? "approved" : "rejected");
            approver.setComment(decision.getComment());
            approval.addApprover(approver);
        }
    }
}
