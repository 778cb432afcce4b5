/*
 * Runs workflow trigger actions against a page, either immediately through the wiki renderer or by
 * queuing them as background jobs. Immediate execution splits the action text so that each
 * add-restriction macro renders on its own, stops at the first reported error, and may post a
 * warning message to the page and publish a follow-up custom event carrying the outcome. A loop
 * watchdog, created only when the feature manager reports the workflows app, can abort an action
 * before it runs. The queued-job manager is fetched from the Spring context after construction, so
 * queueing needs afterPropertiesSet to have run.
 */
package com.brineren.confluence.workflow;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowActionManager implements WorkflowActionManager, InitializingBean, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowActionManager.class);
	private ApplicationContext applicationContext;
	private final WikiStyleRenderer wikiStyleRenderer;
	private final PageMessageManager pageMessageManager;
	private final EventPublisher eventPublisher;
	private final WorkflowConfigurationManager workflowConfigurationManager;
	private final CacheManager cacheManager;
	private final WorkflowsFeatureManager workflowsFeatureManager;

	/**
	 * Stays null unless the workflows app is active, which turns off loop detection entirely.
	 */
	private InfiniteLoopWatchdog infiniteLoopWatchdog;
	private QueuedJobManager queuedJobManager;

	public DefaultWorkflowActionManager(@ComponentImport WikiStyleRenderer wikiStyleRenderer,
													PageMessageManager pageMessageManager,
													@ComponentImport EventPublisher eventPublisher,
													WorkflowConfigurationManager workflowConfigurationManager,
													@ComponentImport CacheManager cacheManager,
													WorkflowsFeatureManager workflowsFeatureManager) {
		this.wikiStyleRenderer = wikiStyleRenderer;
		this.pageMessageManager = pageMessageManager;
		this.eventPublisher = eventPublisher;
		this.workflowConfigurationManager = workflowConfigurationManager;
		this.cacheManager = cacheManager;
		this.workflowsFeatureManager = workflowsFeatureManager;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (workflowsFeatureManager.isWorkflowsApp()) {
			infiniteLoopWatchdog = new InfiniteLoopWatchdog(cacheManager, workflowConfigurationManager);
		}

		// Looked up from the context rather than injected; queueTask uses it, so this must run
		// before any action is queued.
		queuedJobManager = applicationContext.getBean(QueuedJobManager.class);
	}
	
	@Override
	public void setApplicationContext( ApplicationContext applicationContext ) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void executeAction(ValueStore valueStore, String action, String newEventName, RenderContext renderContext) {
		if (log.isDebugEnabled()) {
			log.debug(valueStore.getPage() + " action " + action.trim().replace("\n", " "));
		}

		// make sure that the action macro is executed
		renderContext.addParam(AbstractActionMacro.EXECUTE_KEY, "yes");

		// Action macros read the value store from the render context, so it must be added before
		// any rendering.
		renderContext.addParam("valueStore", valueStore);

		List<String> splitActions = Lists.newLinkedList();
		// The Guava copy gives splitActionMacros a mutable list to consume without touching the
		// shared ACTIONS_TO_SPLIT array.
		splitActionMacros(action, com.google.common.collect.Lists.newArrayList(ACTIONS_TO_SPLIT), splitActions);
		boolean success = true;
		String message = null;

		// Every piece shares the same render context. After each render, the log param is checked
		// so that execution stops at the first piece that reported an error.
		for (String splitAction : splitActions) {

			message = wikiStyleRenderer.convertWikiToXHtml(renderContext, RenderUtils.javaScriptBlock(splitAction));

			String errorMessages = (String) renderContext.getParam(AbstractActionMacro.LOG_KEY);
			if (StringUtils.isNotBlank(errorMessages)) {
				log.error("Error Processing Workflow Trigger action page: " + valueStore.getPage() + "   trigger action: " + action + "   Error Message: " + errorMessages);
				valueStore.setErrorMessage(errorMessages);
				// On failure, the event message becomes the error text; otherwise it is the
				// rendered output of the last piece.
				message = errorMessages;
				success = false;
				break;
			}
		}

		String userMessage = (String) renderContext.getParam(AbstractActionMacro.USER_MESSAGE_KEY);
		if (StringUtils.isNotBlank(userMessage)) {
			// A user message set by any macro becomes a warning on the page for the current user.
			pageMessageManager.setMessage(valueStore.getPage(), null, AuthenticatedUserThreadLocal.get(), userMessage,
					Message.MacroParamStyle.WARNING.toString(), 0);
		}

		if (newEventName != null) {
			// The follow-up event fires whether or not the action succeeded, carrying the success
			// flag and the message.
			eventPublisher.publish(new WorkflowCustomEvent(this, valueStore.getPage(), newEventName, success, message));
		}
	}

	@Deprecated
	protected void splitActionMacros(String actions, List<String> splitters, List<String> actionsList) {

		if (splitters.isEmpty()) {
			actionsList.add(actions);
			return;
		}
		String splitter = splitters.remove(0);
		String[] splitActions = actions.split(Pattern.quote(splitter));

		boolean first = true;
		for (String splitAction : splitActions) {
			boolean followsSplitter = !first;
			first = false;
			splitAction = splitAction.trim();
			if (splitAction.isEmpty()) {
				continue;
			} else if (!followsSplitter || splitAction.startsWith("{")) {
				splitActionMacros(splitAction, new ArrayList<>(splitters), actionsList);
			} else {
				actionsList.add(splitter + splitAction);
			}
		}
	}

	@Override
	public void doAction(Workflow workflow, ValueStore valueStore, Trigger trigger) throws WorkflowException {

		RenderContext renderContext = valueStore.getPage()
		   .toPageContext();

		// The loop check comes before execution. When it trips, a WorkflowException with a
		// wiki-markup message is thrown and the action is not executed.
		if (disableWorkflowIfExceededThreshold(valueStore.getPage())) {
			String unrenderedMessage = "Disabling workflow:  detected a loop while processing the following action on page [" + valueStore.getPage()
					.getTitle() + "]:\n{code}" + trigger.getTrimmedAction(valueStore.getEvent()) + "{code}";
			throw new WorkflowException(unrenderedMessage);
		}

		executeAction(valueStore, trigger.getTrimmedAction(valueStore.getEvent()), trigger.getNewEvent(), renderContext);
	}

	@Override
	public void queueAction(Workflow workflow, ValueStore valueStore, Trigger trigger) {
		if (log.isDebugEnabled()) {
			log.debug(valueStore.getPage() + " action " + trigger.getAction(null).trim().replaceAll("\n", " "));
		}

		// Only serialisable data is queued (page id, username, both property maps), along with the
		// untrimmed getAction(null) text rather than the event-specific trimmed action.
		queueTask(trigger.getAction(null), trigger.getNewEvent(), valueStore.getPage().getId(),
				AuthenticatedUserThreadLocal.getUsername(), valueStore.getPropertiesMap(), workflow.getProperties());
	}

	private void queueTask(String action, String newEventName, long pageId, String userName,
						   Map valueStoreProperties, Map workflowProperties) {

		queuedJobManager.addToQueue(QueuedJobEntityAccessor.JobType.WORKFLOW_ACTION,
				new WorkflowActionModel(pageId, action, userName, newEventName, workflowProperties, valueStoreProperties));
	}

	@Override
	public void queueAction(AbstractPage page, String action) {
		// Ad hoc queued actions carry no follow-up event and empty property maps.
		queueTask(action, null, page.getId(), AuthenticatedUserThreadLocal.getUsername(), Collections.emptyMap(),
				Collections.emptyMap());
	}

	public boolean disableWorkflowIfExceededThreshold(AbstractPage page) {
		// The watchdog tracks executions per username and page id.
		return infiniteLoopWatchdog != null && infiniteLoopWatchdog.hasExceededThreshold(AuthenticatedUserThreadLocal.getUsername(), page.getIdAsString());
	}

	/**
	 * Macro prefixes that splitActionMacros separates into their own render passes.
	 */
	public static final String[] ACTIONS_TO_SPLIT = new String[]{"{add-restriction" };
}
