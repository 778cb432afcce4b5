/*
 * Decides which workflows apply to a Confluence page or space, and hands them back wrapped with a
 * ValueStore for the page. Workflows come from three places: templates linked to the space,
 * production workflows from the container manager (only where the configuration allows space
 * workflows), and the page's own ad hoc workflow as a fallback. getWorkflows is the central path:
 * it resolves the page and value store, gathers and name-sorts the candidates, then drops the
 * whole result when the plugin is unlicensed. Four collaborators are fetched from the Spring
 * context in afterPropertiesSet rather than injected, so they stay null until that callback has
 * run.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.TriggerEvents;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowAccessor implements WorkflowAccessor, ApplicationContextAware, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowAccessor.class);

	/**
	 * Set by Spring in setApplicationContext, which the container calls before afterPropertiesSet;
	 * the bean lookups below depend on that order.
	 */
	private ApplicationContext applicationContext;

	private final ValueStoreManager valueStoreManager;
	private final WorkflowConfigurationManager workflowConfigurationManager;
	private LinkedTemplateManager linkedTemplateManager;
	private final AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager;
	private final PluginAccessor pluginAccessor;
	private final WikiStyleRenderer wikiStyleRenderer;
	private WorkflowContainerManager workflowContainerManager;
	private AdhocWorkflowManager adhocWorkflowManager;
	private ApprovalsSearchService approvalsSearchService;

	public DefaultWorkflowAccessor(
	   ValueStoreManager valueStoreManager,
	   WorkflowConfigurationManager workflowConfigurationManager,
	   AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager,
	   @ComponentImport PluginAccessor pluginAccessor,
	   @ComponentImport WikiStyleRenderer wikiStyleRenderer) {
		this.valueStoreManager = valueStoreManager;
		this.workflowConfigurationManager = workflowConfigurationManager;
		this.adhocWorkflowsLicenseManager = adhocWorkflowsLicenseManager;
		this.pluginAccessor = pluginAccessor;
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// These managers are looked up here instead of taken as constructor arguments; every
		// method that uses them needs this callback to have finished first.
		workflowContainerManager = applicationContext.getBean(WorkflowContainerManager.class);
		adhocWorkflowManager = applicationContext.getBean(AdhocWorkflowManager.class);
		approvalsSearchService = applicationContext.getBean(ApprovalsSearchService.class);
		linkedTemplateManager = applicationContext.getBean(LinkedTemplateManager.class);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public boolean hasWorkflowsOrApprovals(ContentEntityObject ceo) {
		// Only pages and blog posts (AbstractPage) can carry workflows; any other content reports
		// false. The check then runs against the latest version, so a historical version answers
		// for its current page.
		if (!(ceo instanceof AbstractPage)) {
			return false;
		}
		AbstractPage page = (AbstractPage) ceo.getLatestVersion();
		// An ad hoc page workflow is checked first and short-circuits the production-workflow
		// lookup.
		if (adhocWorkflowManager.hasWorkflow(page)) {
			return true;
		}
		return workflowContainerManager.hasProductionWorkflows(page);
	}

	@Override
	public boolean hasWorkflowsOrApprovals(ContentEntityObject ceo, boolean includeTasksWorkflow) {
		if (includeTasksWorkflow) {
			return hasWorkflowsOrApprovals(ceo);
		}
		// With tasks workflows excluded, a page whose ad hoc workflow hides its states counts as
		// having none, even when other checks would say yes.
		return hasWorkflowsOrApprovals(ceo) && !hasHiddenStatesPageWorkflow(ceo);
	}

	@Override
	public boolean hasHiddenStatesPageWorkflow(ContentEntityObject ceo) {
		if (!(ceo instanceof AbstractPage)) {
			return false;
		}
		AbstractPage page = (AbstractPage) ceo.getLatestVersion();
		Workflow workflow = null;
		try {
			// A WorkflowException leaves workflow null, which makes the method answer false rather
			// than propagate.
			workflow = adhocWorkflowManager.getPageWorkflow(page);
		} catch (WorkflowException e) {

		}
		return workflow != null && workflow.isHideStates();
	}

	@Override
	public List<Workflow> getAllWorkflowsForSpace(String spaceKey) {

		return workflowContainerManager.getAllProductionWorkflows(spaceKey);
	}

	@Override
	public List<Workflow> getActiveSpaceWorkflows(String spaceKey, List<Label> labels) {

	    List<Workflow> workflows = new ArrayList<>();
		// Linked templates are filtered on labels only, while space workflows below must also be
		// active. Linked templates always come first in the returned list.
		List<com.brineren.workflow.model.Workflow> linkedTemplates = linkedTemplateManager.getLinkedTemplates(spaceKey);
	    for(com.brineren.workflow.model.Workflow workflow : linkedTemplates) {
	        Workflow workflowModel = (Workflow)workflow;
	        if (workflowModel.isActiveForLabels(labels)) {
	            workflows.add(workflowModel);
            }
        }

		if (workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(spaceKey)) {
			List<Workflow> spaceWorkflows = workflowContainerManager.getAllProductionWorkflows(spaceKey);

			for (Workflow workflow : spaceWorkflows) {

				if (workflow.isActive() && workflow.isActiveForLabels(labels)) {
					workflows.add(workflow);
				}
			}
		}
		return workflows;
	}

	@Override
	public PageWorkflows getPageWorkflows(AbstractPage page) {

		try {
			// Wraps the event-less lookup and turns a WorkflowException into a logged error and a
			// null result.
			return getWorkflows(page, null);
		} catch (WorkflowException e) {
			log.error("", e);
			return null;
		}
	}

	@Override
	public PageWorkflows getWorkflows(AbstractPage page) throws WorkflowException {

		return getWorkflows(page, null);
	}

	@Override
	public PageWorkflows getWorkflows(AbstractPage page, ConfluenceEvent event) throws WorkflowException {

		try {
			ValueStore valueStore = null;

			// Page resolution: with no page, the event supplies it, and an unresolvable event
			// yields null. With an event, its data seeds the value store. With neither, only the
			// latest version is accepted. An explicit page plus an event skips the latest-version
			// check.
			if (page == null) {

				page = getPageFromEvent(event);
				if (page == null) {
					return null;
				}

				valueStore = valueStoreManager.createValueStore(event, page);

			} else if (event != null) {

				valueStore = valueStoreManager.createValueStore(event, page);

			} else if (!page.isLatestVersion()) {

				if (log.isDebugEnabled()) {
					log.debug("attempted to get workflows on an old version of " + page);
				}

				return null;
			}

			// Unsaved content (id 0) and drafts never get workflows.
			if (page.getId() == 0 || ContentStatus.DRAFT.getValue().equals(page.getContentStatus())) {
				return null;
			}

			if (valueStore == null) {
				valueStore = valueStoreManager.createValueStore(page);
			}

			// The event may contribute an extra label. It is added to the page's labels when
			// matching linked templates, and passed to the cached space-workflow lookup.
			Label label = TriggerEvents.getLabel(event);
			List<Workflow> workflows = new ArrayList<>();

			// add linked workflow templates if there
			List<com.brineren.workflow.model.Workflow> unorderedLinkedTemplates = linkedTemplateManager.getLinkedTemplates( page.getSpaceKey() );
			// Sorting is case-insensitive by name. For example, "beta" and "Alpha" come out as
			// "Alpha", "beta", keeping linked templates in a stable display order.
			List<com.brineren.workflow.model.Workflow> linkedTemplates = unorderedLinkedTemplates.stream().sorted(
			   Comparator.comparing( com.brineren.workflow.model.Workflow::getName
						 , String.CASE_INSENSITIVE_ORDER ) ).collect( Collectors.toList() );

			for(com.brineren.workflow.model.Workflow workflow : linkedTemplates) {
			    Workflow workflowModel = (Workflow) workflow;

			    List<Label> labels = page.getLabels();
			    if (label != null) {
					labels.add(label);
				}

				if (workflowModel.isActiveForAbstractPage(page) && workflowModel.isActiveForLabels(labels)) {
					workflows.add(workflowModel);
				}
            }


			if (workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(page.getSpaceKey())) {
				// Space workflows are appended after all linked templates, and are sorted only
				// among themselves.
				List<Workflow> unorderedSpaceTemplates = workflowContainerManager.getCachedProductionWorkflows(page, label);

				List<Workflow> spaceTemplates = unorderedSpaceTemplates.stream().sorted(Comparator.comparing( Workflow::getName, String.CASE_INSENSITIVE_ORDER ) ).collect( Collectors.toList() );
				workflows.addAll(spaceTemplates);
			}

			boolean isPageWorkflow = false;

			// The page's own workflow is consulted only when no linked or space workflow matched.
			// isPageWorkflow records that the single entry came from this fallback.
			if (workflowConfigurationManager.getConfiguration().isPageApprovalsAllowed(page) && workflows.isEmpty()) {

				Workflow pageWorkflow = adhocWorkflowManager.getPageWorkflow(page);
				if (pageWorkflow != null) {
					isPageWorkflow = true;
					workflows.add(pageWorkflow);
				}
			}

			PageWorkflows pageWorkflows = new PageWorkflows( valueStore, workflows, isPageWorkflow );

			// An empty result becomes null. A non-empty one is also discarded (null) when the
			// license check fails, so callers see "no workflows" in both cases.
			if (pageWorkflows.isEmpty()) {
				pageWorkflows = null;
			} else {
				if (!hasLicense()) {
					return null;
				}
				setTasksMode(pageWorkflows);
			}

			if (log.isDebugEnabled()) {
				log.debug( page + " returning active workflows: " + pageWorkflows );
			}
			return pageWorkflows;

		} catch (WorkflowException e) {
			// WorkflowExceptions pass through unchanged, while any other exception is logged and
			// rewrapped with only its message.
			throw e;
		} catch (Exception e) {
			log.error("", e);
			throw new WorkflowException(e.getMessage());
		}
	}

	private AbstractPage getPageFromEvent(ConfluenceEvent event) {
		return TriggerEvents.getPage(event);
	}

	private void setTasksMode(PageWorkflows pageWorkflows) {

		// The first workflow with a non-DEFAULT tasks mode decides strictness for the whole set.
		// For example, workflows with modes [DEFAULT, STRICT, …] give strict tasks.
		for (Workflow workflow : pageWorkflows.getWorkflows()) {

			if (workflow.getTasksMode() != TasksMode.DEFAULT) {
				pageWorkflows.setStrictTasks(workflow.getTasksMode() == TasksMode.STRICT);
				return;
			}
		}
		// No workflow overrides the mode, so the space-level setting from the configuration
		// manager applies.
		TasksMode mode = workflowConfigurationManager.getTasksMode(pageWorkflows.getPage()
		   .getSpaceKey(), true);
		pageWorkflows.setStrictTasks(mode == TasksMode.STRICT);
	}

	private boolean hasLicense() throws WorkflowException {

		// The cached production-workflow count is only used to build the status message when the
		// plugin is unlicensed.
		int workflowsCount = workflowContainerManager.getCachedNumberOfProductionWorkflows();

		if (!adhocWorkflowsLicenseManager.isLicensed()) {

			PluginLicenseStatus status = adhocWorkflowsLicenseManager.getLicenseStatus(workflowsCount, false);
			// The status's HTML message is logged as a warning, and callers receive false.
			log.warn(status.getMessageHtml());
			return false;
		}
		return true;
	}

	@Override
	public List<Approval> getAllApprovalsForSpace(String spaceKey) {

		List<Workflow> workflows = getAllWorkflowsForSpace(spaceKey);
		// Keyed by approval name, so a later workflow's approval replaces an earlier one with the
		// same name. Linked templates are processed after space workflows and therefore win such
		// collisions.
		Map<String, Approval> allApprovals = new HashMap<>();

		for (Workflow workflow : workflows) {
			for (Approval approval : workflow.getStatesContainer().getAllApprovals()) {
				// values of old approvals may remain, but that does not affect
				// result
				allApprovals.put(approval.getName(), approval);
			}
		}
		List<com.brineren.workflow.model.Workflow> linkedWorkflows = linkedTemplateManager.getLinkedTemplates(spaceKey);
		for(com.brineren.workflow.model.Workflow workflow : linkedWorkflows) {
			Workflow workflowModel = (Workflow) workflow;
			for (Approval approval : workflowModel.getStatesContainer().getAllApprovals()) {
				// values of old approvals may remain, but that does not affect
				// result
				allApprovals.put(approval.getName(), approval);
			}
        }

		List<Approval> approvals = new ArrayList<>(allApprovals.values());
		// Sorted by Approval's own natural ordering after de-duplication.
		Collections.sort(approvals);
		return approvals;
	}

	@Override
	public boolean hasWorkflows(Space space) {

		// A space counts as having workflows if it has production workflows, or if page approvals
		// are allowed there and the search service finds states in it.
		return workflowContainerManager.hasProductionWorkflows(space)
			|| (workflowConfigurationManager.getConfiguration()
				.isPageApprovalsAllowed(space.getKey()) && approvalsSearchService.hasStates(space
				.getKey()));
	}
}
