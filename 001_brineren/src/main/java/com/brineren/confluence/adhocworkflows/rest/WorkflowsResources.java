/*
 * Serves the /workflow REST endpoints for Confluence spaces and pages: rendered create
 * instructions for a space, workflow templates, page states, the actions open to the caller,
 * adding a workflow to a page, and a plain-text debug report. Each page endpoint defines a local
 * command class extending WorkflowCommand, runs it with execute(pageId), and builds its response
 * in doInCommand from the AbstractPage it receives. Annotations such as
 * ViewWorkflowPermissionRequired and WorkflowsAppRequired mark each endpoint with the permission
 * or app it needs. Besides the inherited services, the endpoints use six services that either
 * constructor sets: the no-argument one looks them up from PluginContainerManager, and the
 * autowired one receives them.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.model.JsonStates;
import com.brineren.confluence.adhocworkflows.rest.model.RenderedInstructions;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowRequest;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.dao.sax.PageStateConverter;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.dao.sax.ApprovalChecksConverter;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.model.State;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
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
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/workflow")
public class WorkflowsResources extends AbstractContentWorkflowResources {

	/**
	 * These six fields are the only ones the no-argument constructor sets itself; every other
	 * service used below is inherited from AbstractContentWorkflowResources.
	 */
	protected final PluginAccessor pluginAccessor;
	protected final StateService stateService;
	protected final WorkflowService workflowService;
	protected final AdhocWorkflowsLicenseManager licenseManager;
	private final StateAccessor stateAccessor;
	private final ApprovalAccessor approvalAccessor;

	/**
	 * Written as the workflow name into the markup that makeAdhocWorkflowMarkup builds, so every
	 * ad hoc workflow added through addWorkflow carries this one name.
	 */
	public static final String CUSTOM_STATES_WORKFLOWS_NAME = "Custom States Workflow";

	/**
	 * Looks up each of its own six services from PluginContainerManager instead of receiving them
	 * as arguments.
	 */
	@Inject
	public WorkflowsResources() {
		this.pluginAccessor = PluginContainerManager.getComponent(PluginAccessor.class);
		this.stateService = PluginContainerManager.getComponent(StateService.class);
		this.workflowService = PluginContainerManager.getComponent(WorkflowService.class);
		this.licenseManager = PluginContainerManager.getComponent(AdhocWorkflowsLicenseManager.class);
		this.stateAccessor = PluginContainerManager.getComponent(StateAccessor.class);
		this.approvalAccessor = PluginContainerManager.getComponent(ApprovalAccessor.class);
	}

	/**
	 * Passes the shared services to the base-class constructor and keeps the six services that
	 * only this class uses.
	 */
	@Autowired
	public WorkflowsResources(@ComponentImport PageManager pageManager,
                              @ComponentImport PermissionManager permissionManager, WorkflowPermissionManager workflowPermissionManager,
                              @ComponentImport SpaceManager spaceManager,
                              @ComponentImport SpacePermissionManager spacePermissionManager,
                              @ComponentImport AccessModeService accessModeService, WorkflowsFeatureManager workflowsFeatureManager,
                              WorkflowConfigurationManager workflowConfigurationManager, WorkflowHandler workflowHandler,
                              UserSearchManager userSearchManager, @ComponentImport BootstrapManager bootstrapManager,
                              @ComponentImport WikiStyleRenderer wikiStyleRenderer,
                              InternalWorkflowParameterManager workflowParameterManager, AdhocWorkflowManager adhocWorkflowManager,
                              WorkflowTemplateManager workflowTemplateManager, WorkflowAccessor workflowAccessor, WorkflowContainerManager workflowContainerManager,
							  @ComponentImport PluginAccessor pluginAccessor, StateService stateService, WorkflowService workflowService,
                              AdhocWorkflowsLicenseManager licenseManager, ESignaturesConfigurationManager eSignaturesConfigurationManager,
							  ESignaturesService eSignaturesService, StateAccessor stateAccessor, ApprovalAccessor approvalAccessor,
                              DefaultApprovalRolesManager defaultApprovalRolesManager, ComalaI18nBean comalaI18nBean) {
		super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager,
				accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler,
				userSearchManager, bootstrapManager, wikiStyleRenderer, workflowParameterManager, adhocWorkflowManager,
				workflowTemplateManager, workflowAccessor, workflowContainerManager, eSignaturesConfigurationManager,
                eSignaturesService, defaultApprovalRolesManager, comalaI18nBean);

		this.pluginAccessor = pluginAccessor;
		this.stateService = stateService;
		this.workflowService = workflowService;
		this.licenseManager = licenseManager;
		this.stateAccessor = stateAccessor;
		this.approvalAccessor = approvalAccessor;
	}

	/**
	 * Returns 404 when the space does not exist or the user cannot view it, 403 when the user
	 * cannot view its workflows, 204 when no active space workflow has create instructions, and
	 * otherwise 200 with the first instructions found, rendered.
	 */
	@WorkflowsAppRequired
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{spaceKey}/instructions/create")
	public Response instructions(@PathParam("spaceKey") String spaceKey,
								 @QueryParam("blueprintKey") String blueprintKey, @QueryParam("label") String label) {
		Space space = spaceManager.getSpace(spaceKey);
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// The null check and the VIEWSPACE check share one branch, so a missing space and a space
		// the caller cannot see both give 404.
		if (space != null
			&& spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get())) {

			boolean canViewWorkflows = workflowPermissionManager.canViewWorkflows(space, user);

			if (!canViewWorkflows) {
				return Response.status(Response.Status.FORBIDDEN).build();
			}

			Instructions instructions = null;

			// A non-blank label parameter wins over blueprintKey. If both are blank, labels stays
			// null for getActiveSpaceWorkflows. A blueprint key that matches no enabled blueprint
			// gives a null label, which parseLabels turns into an empty list rather than null.
			List<Label> labels = null;
			if (StringUtils.isNotBlank(label)) {
				labels = parseLabels(label);
			}
			else if (StringUtils.isNotBlank(blueprintKey)) {
				labels = parseLabels(getBlueprintLabel(blueprintKey));
			}

			List<Workflow> spaceWorkflows = workflowAccessor.getActiveSpaceWorkflows(spaceKey, labels);
			// The search follows the order of the list returned, and the break keeps the first
			// workflow with create instructions, so later matches are ignored.
			for (Workflow workflow : spaceWorkflows) {
				if (workflow.getCreateInstructions() != null) {
					instructions = workflow.getCreateInstructions();
					break;
				}
			}
			if (instructions == null) {
				return Response.status(Response.Status.NO_CONTENT).build();
			}

			return Response.ok(renderInstructions(instructions)).build();

		} else {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	/**
	 * Splits on runs of whitespace and keeps each token that LabelParser can parse; tokens it
	 * returns null for are dropped. For example "draft  review" gives two labels. Blank or null
	 * input gives an empty list, never null.
	 */
	private List<Label> parseLabels(String labels) {
		List<Label> labelsList = new ArrayList<>();
		if (StringUtils.isNotBlank(labels)) {
			for (String label : labels.split("\\s+")) {
				ParsedLabelName parsedLabel = LabelParser.parse(label);
				if (parsedLabel != null) {
					labelsList.add(parsedLabel.toLabel());
				}
			}
		}
		return labelsList;
	}

	/**
	 * Scans the enabled blueprint descriptors in order and returns the index key of the first
	 * whose complete key equals the given key exactly, or null when none matches.
	 */
	private String getBlueprintLabel(String key) {
		List<BlueprintModuleDescriptor> blueprints = pluginAccessor.getEnabledModuleDescriptorsByClass(BlueprintModuleDescriptor.class);
		for (BlueprintModuleDescriptor blueprint : blueprints) {
			if (blueprint.getCompleteKey().equals(key)) {
				return blueprint.getIndexKey();
			}
		}

		return null;
	}

	/**
	 * Renders only the body as wiki markup, through a page context taken from a new Page. The
	 * first-paragraph render flag is suppressed for it. The title is not rendered but
	 * HTML-escaped, so markup in it reaches the client as text.
	 */
	private RenderedInstructions renderInstructions(Instructions instructions) {
		// The new Page has no saved content behind it; it only supplies a context for the
		// renderer.
		PageContext pageContext = new Page().toPageContext();
		pageContext.pushRenderMode(RenderMode.suppress(RenderMode.F_FIRST_PARA));
		String body = wikiStyleRenderer.convertWikiToXHtml(pageContext, instructions.getBody());
		return new RenderedInstructions(StringEscapeUtils.escapeHtml4(instructions.getTitle()), body, instructions
			.getStyle().toString());
	}

	@ViewWorkflowPermissionRequired
	@WorkflowsAppRequired
	@WorkflowsLiteAppRequired
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{pageId}/templates")
	@Deprecated
	public Response getTemplates(@PathParam("pageId") long pageId) {
		// Marked deprecated. Delegates to the inherited getTemplates(AbstractPage) overload and
		// returns its result unchanged as the JSON body.
		class GetTemplatesCommand extends AbstractRestResources.WorkflowCommand {
			@Override
			public Response doInCommand(AbstractPage page) {
				return Response.ok(getTemplates(page)).build();
			}
		}
		return new GetTemplatesCommand().execute(pageId);
	}

	@ViewWorkflowPermissionRequired
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{pageId}/states")
	public Response getStates(@PathParam("pageId") long pageId) {
		// Wraps whatever states StateService reports for the page in JsonStates, so the client
		// gets one JSON object rather than a bare list.
		class GetStatesComment extends AbstractRestResources.WorkflowCommand {
			@Override
			public Response doInCommand(AbstractPage page) {
				List<? extends State> states = stateService.getStates(page);
				JsonStates statesRest = new JsonStates(states);
				return Response.ok(statesRest).build();
			}
		}
		return new GetStatesComment().execute(pageId);
	}

	@EditPagePermissionRequired
	@WorkflowsAppRequired
	@WorkflowsLiteAppRequired
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{pageId}/add")
	public Response addWorkflow(@PathParam("pageId") long pageId, @QueryParam("default") final boolean defaultWorkflow,
								final WorkflowRequest worklowRequest) {

		// Tries three cases in order. The default flag loads the space's default approval workflow
		// and ignores the request body. Otherwise a workflow id of 0 builds an ad hoc workflow
		// from the requested state names. Any other id is matched against the hash codes of
		// template names. When no template matches, the page is left unchanged and 304 Not
		// Modified is returned.
		class AddWorkflowCommand extends AbstractRestResources.WorkflowCommand {
			@Override
			public Response doInCommand(AbstractPage page) throws WorkflowException {
				if (defaultWorkflow) {
					workflowService.loadWorkflow(page, workflowHandler.getDefaultApprovalWorkflowMarkup(page.getSpaceKey()));
					return getStatus(page, false);
				}

				// When default is false, the request body is dereferenced here, so it must be
				// present.
				if (worklowRequest.getWorkflowId() == 0L) {
					workflowService.loadWorkflow(page, makeAdhocWorkflowMarkup(worklowRequest.getStateNames()));
					return getStatus(page, false);
				}

				// Template ids are the hashCode of the template name: a template named "Review" is
				// chosen only when the request's id equals "Review".hashCode(). If two names share
				// a hash code, the one earlier in the list wins.
				List<com.brineren.workflow.model.Workflow> templates = getWorkflowTemplates(page);
				for (com.brineren.workflow.model.Workflow template : templates) {
					if (worklowRequest.getWorkflowId() == template.getName().hashCode()) {
						workflowService.loadWorkflow(page, template.getWorkflowMarkup());
						return getStatus(page, false);
					}
				}

				return Response.notModified().build();
			}
		}
		return new AddWorkflowCommand().execute(pageId);
	}

	@EditPagePermissionRequired
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	@Path("/{pageId}/debug")
	public Response getPageDebugInfo(@PathParam("pageId") long pageId) {
		// Builds a plain-text report in a fixed order: the latest state, all states, all approval
		// checks, the latest and final approval checks, the page workflows, then plugin and
		// license details. Each stored object is serialised with the same XML converters used for
		// storage.
		class GetDebuggingInfo extends AbstractRestResources.WorkflowCommand {
			@Override
			public Response doInCommand(AbstractPage page) {
				StringBuilder debugsString = new StringBuilder("Latest State XML\n");
				debugsString.append(PageStateConverter.convertToXml(stateAccessor.getLatestState(page)));
				debugsString.append("\n\nStates XML\n");
				debugsString.append(PageStateConverter.convertToXml(stateAccessor.getPageStates(page)));
				debugsString.append("\n\nApproval Checks XML\n");
				debugsString.append(ApprovalChecksConverter.convertToXml(approvalAccessor.getApprovalChecks(page)));
				debugsString.append("\n\nLatest Approval Check XML\n");
				debugsString.append(ApprovalChecksConverter.convertToXml(approvalAccessor.getLatestApprovalCheck(page)));
				debugsString.append("\n\nFinal Approval Check XML\n");
				debugsString.append(ApprovalChecksConverter.convertToXml(approvalAccessor.getFinalApprovalCheck(page)));

				PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
				// The section headings read "Workflow" or "Approval" depending on which app the
				// feature manager reports.
				String appName = workflowsFeatureManager.isWorkflowsApp() ? "Workflow" : "Approval";
				// A page without PageWorkflows gets a single "No Active" line, and the
				// contributors line is then left out as well.
				if (pageWorkflows != null) {
					List<Workflow> workflows = pageWorkflows.getWorkflows();

					debugsString.append("\n\nActive ").append(appName).append("s\n");
					// Workflows are listed twice: first name, labels and invertLabels on one line
					// each, then each name followed by its full markup.
					for (Workflow workflow : workflows) {
						debugsString.append(workflow.getName()).append(" |  Labels: ").append(workflow.getLabelNames())
							.append(" invertLabels: ").append(workflow.isInvertLabels()).append("\n");
					}

					debugsString.append("\n\n").append(appName).append(" Markup\n");
					for (Workflow workflow : workflows) {
						debugsString.append(workflow.getName()).append("\n");
						debugsString.append(workflow.getWorkflowMarkup()).append("\n\n");
					}

					debugsString.append("Suggested Contributors: [")
						.append(userSearchManager.getContributors(page, true).toString()).append("]\n\n");
				} else {
					debugsString.append("\n\nNo Active ").append(appName).append("s\n\n");
				}

				debugsString.append("Plugin and License info\n");
				// Reports the name and version of the enabled plugin whose key the feature manager
				// returns.
				Plugin plugin = pluginAccessor.getEnabledPlugin(workflowsFeatureManager.getPluginKey());
				debugsString.append(plugin.getName()).append(" ").append(plugin.getPluginInformation().getVersion())
					.append("\n");

				// Adds the license message HTML only when it is not blank, followed by the name of
				// the license status.
				PluginLicenseStatus status = licenseManager.getLicenseStatus();
				if (StringUtils.isNotBlank(status.getMessageHtml())) {
					debugsString.append(status.getMessageHtml()).append("\n");
				}
				if (StringUtils.isNotBlank(status.getStatus().name())) {
					debugsString.append(status.getStatus().name()).append("\n");
				}
				return Response.ok(debugsString.toString()).build();
			}
		}
		return new GetDebuggingInfo().execute(pageId);
	}

	@ViewWorkflowPermissionRequired
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{pageId}/actions")
	public Response getActions(@PathParam("pageId") long pageId, @QueryParam("admin") boolean admin,
							   @QueryParam("publishedView") boolean publishedView) {
		// Builds the action model with the admin and publishedView flags and false for the third
		// argument. When the app is unlicensed, the license message is attached and the same model
		// is returned with 400, so the client gets both the actions and the reason.
		class GetActionsCommand extends AbstractRestResources.WorkflowCommand {
			@Override
			public Response doInCommand(AbstractPage page) {
				WorkflowAction workflowAction = makeWorkflowAction(page, admin,
					false, publishedView);
				if (licenseManager.isLicensed()) {
					return Response.ok(workflowAction).build();
				} else {
					workflowAction.setMessageHtml(licenseManager.getLicenseStatus().getMessageHtml());
					return Response.status(javax.ws.rs.core.Response.Status.BAD_REQUEST).entity(workflowAction).build();
				}
			}
		}
		return new GetActionsCommand().execute(pageId);
	}

	/**
	 * Turns the state names into workflow markup, one taskable state per name, in the order
	 * splitAndTrim returns them. With names A and B the result is "{workflow:name=Custom States
	 * Workflow}\n{state:A|taskable=true}{state}\n{state:B|taskable=true}{state}\n\n{workflow}".
	 * The names are inserted verbatim.
	 */
	private String makeAdhocWorkflowMarkup(String stateNames) {
		String[] states = MiscUtils.splitAndTrim(stateNames);
		StringBuilder workflow = new StringBuilder("{workflow:name=").append(CUSTOM_STATES_WORKFLOWS_NAME).append("}\n");
		for (String state : states) {
			workflow.append("{state:").append(state).append("|taskable=true}{state}\n");
		}
		return workflow.append("\n{workflow}").toString();
	}
}
