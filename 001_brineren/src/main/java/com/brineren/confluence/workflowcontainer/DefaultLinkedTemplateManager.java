/*
 * Stores links between global workflow templates and spaces or space labels through
 * AdhocWorkflowDao, and turns linked template names into parsed Workflow objects. Adding a space
 * link parses the template, registers its parameters with the InternalWorkflowParameterManager and
 * publishes a linked event. Removing a link publishes an unlinked event when the space exists.
 * Parsed templates are kept in a bounded map keyed by template name, which is emptied whenever the
 * DAO's production-workflow version differs from the version last seen. The parameter manager is
 * fetched from the Spring context in afterPropertiesSet, so addTemplateLink depends on that having
 * run.
 */
package com.brineren.confluence.workflowcontainer;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowLinkedEventImpl;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowUnlinkedEventImpl;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.workflow.event.admin.SpaceWorkflowLinkedEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowUnlinkedEvent;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.ArrayList;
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
@ExportAsService
public class DefaultLinkedTemplateManager implements LinkedTemplateManager, InitializingBean, ApplicationContextAware {

	private final static Logger log = LoggerFactory.getLogger(DefaultLinkedTemplateManager.class);

	protected final AdhocWorkflowDao adhocWorkflowDao;
	protected final WorkflowParser workflowParser;
	protected final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
	protected final SpaceManager spaceManager;
	protected final EventPublisher eventPublisher;

	/**
	 * Shared by every caller of getWorkflowsFromTemplateNames; its entries are only valid for
	 * globalWorkflowCacheVersion and are dropped together when that version changes.
	 */
	protected Map<String, Workflow> globalWorkflowCache;
	/**
	 * Starts at -1, so the first lookup clears the cache and adopts the persisted version unless
	 * the DAO itself reports -1.
	 */
	protected int globalWorkflowCacheVersion;

	private ApplicationContext applicationContext;
	/**
	 * Looked up from the application context in afterPropertiesSet rather than passed to the
	 * constructor, and null until then.
	 */
	private InternalWorkflowParameterManager workflowParameterManager;

	public DefaultLinkedTemplateManager(
			final AdhocWorkflowDao adhocWorkflowDao,
			final WorkflowParser workflowParser,
			final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
			@ComponentImport final SpaceManager spaceManager,
			@ComponentImport final EventPublisher eventPublisher) {
		this.adhocWorkflowDao = adhocWorkflowDao;
		this.workflowParser = workflowParser;
		this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
		this.spaceManager = spaceManager;
		this.eventPublisher = eventPublisher;
		this.globalWorkflowCacheVersion = -1;
		// With the default weigher each entry weighs 1, so the capacity is a count of templates,
		// and least recently used entries are evicted beyond it; the capacity is read once, here.
		this.globalWorkflowCache = new ConcurrentLinkedHashMap.Builder<String, Workflow>()
				.maximumWeightedCapacity(workflowAdvancedConfigurationManager.getCacheGlobalWorkflows()).build();
	}

	/**
	 * Spring calls setApplicationContext before this method, so applicationContext is set when the
	 * bean is looked up by type.
	 */
	public void afterPropertiesSet() throws Exception {
		this.workflowParameterManager = applicationContext
				.getBean(InternalWorkflowParameterManager.class);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void addTemplateLink(final String spaceKey, final String templateName) {
		// The link is stored before parsing, so it persists even when the template cannot be
		// parsed.
		adhocWorkflowDao.setLinkedTemplate(spaceKey, templateName);
		com.brineren.confluence.workflow.Workflow workflow = null;
		try {
			// The body is read with a null space key, the same call getWorkflowsFromTemplateNames
			// uses, but this parse bypasses the cache.
			workflow = workflowParser.parseWorkflow(adhocWorkflowDao.getWorkflowTemplateBody(null, templateName));
		} catch (WorkflowException e) {
			// an unparsable template stays linked, but no parameters are registered and no event is sent
		}
		if (workflow != null) {
			workflowParameterManager.registerWorkflowParameters(spaceKey, workflow.getWorkflowParameters());
			Space space = spaceManager.getSpace(spaceKey);
			SpaceWorkflowLinkedEvent event = new SpaceWorkflowLinkedEventImpl(space, workflow);
			eventPublisher.publish(event);
		}
	}

	public void removeTemplateLink(final String spaceKey, final String templateName) {
		// When the DAO does not list this space for the template, nothing is unlinked and no event
		// is sent.
		if (isLinked(spaceKey, templateName)) {
			adhocWorkflowDao.unlinkTemplate(spaceKey, templateName);
			// The unlinked event carries a new Workflow holding only the template name; the
			// template itself is not read or parsed.
			com.brineren.confluence.workflow.Workflow workflow = new com.brineren.confluence.workflow.Workflow();
			workflow.setName(templateName);
			Space space = spaceManager.getSpace(spaceKey);
			if (space != null) {
				SpaceWorkflowUnlinkedEvent event = new SpaceWorkflowUnlinkedEventImpl(space, workflow);
				eventPublisher.publish(event);
			}
		}
	}

	public List<String> getLinkedTemplateNames(final String spaceKey) {
		return adhocWorkflowDao.getLinkedTemplates(spaceKey);
	}

	public List<String> getLinkedSpaces(final String templateName) {
		return adhocWorkflowDao.getLinkedSpaces(templateName);
	}

	@Override
	public List<Space> getLinkedSpacesList(final String templateName) {
		List<String> linkedSpaceKeys = getLinkedSpaces(templateName);
		// Keys whose space no longer exists come back null from getSpace and are filtered out, so
		// the result can be shorter than getLinkedSpaces.
		return linkedSpaceKeys.stream().map(this::getSpace).filter(n -> n != null).collect(Collectors.toList());

	}

	/**
	 * A linear contains check over every space linked to the template, with one DAO read per call.
	 */
	public boolean isLinked(final String spaceKey, final String templateName) {
		List<String> linkedSpaces = getLinkedSpaces(templateName);
		return linkedSpaces.contains(spaceKey);

	}

	public List<Workflow> getLinkedTemplates(final String spaceKey) {
		return getWorkflowsFromTemplateNames(getLinkedTemplateNames(spaceKey));
	}

	public void addSpaceLabelLink(final String label, final String templateName) {
		adhocWorkflowDao.setSpaceLabelLink(label, templateName);
	}

	public void removeSpaceLabelLink(final String label, final String templateName) {
		adhocWorkflowDao.unlinkSpaceLabel(label, templateName);
	}

	public List<String> getLinkedSpaceLabels(final String templateName) {
		return adhocWorkflowDao.getLinkedLabels(templateName);
	}

	public List<String> getLinkedLabelTemplateNames(final String label) {
		return adhocWorkflowDao.getLinkedLabelTemplates(label);
	}

	public List<Workflow> getLinkedLabelTemplates(final String label) {
		return getWorkflowsFromTemplateNames(getLinkedLabelTemplateNames(label));
	}

	/**
	 * Parse the specified workflow template names into a list of workflows. The
	 * parsed workflows are cached for quick access.
	 * 
	 * @param globalWorkflowNames A list of the workflows template names
	 * @return The parsed workflows
	 */
	protected List<Workflow> getWorkflowsFromTemplateNames(final List<String> globalWorkflowNames) {
		final List<Workflow> appliedWorkflows = new ArrayList<Workflow>();
		// The persisted version is read on every call, so a change made elsewhere invalidates the
		// cache on the next lookup.
		final int persistedVersion = adhocWorkflowDao.getProductionWorkflowsVersion(null);
		if (persistedVersion != globalWorkflowCacheVersion) {
			if (log.isDebugEnabled()) {
				log.debug("globalWorkflowCacheKey: " + globalWorkflowCacheVersion + "  persistedCacheKey: "
						+ persistedVersion);
				log.debug("clearing global workflow cache");
			}
			// Cleared before the version is adopted, so entries from the old version are never served
			// under the new one.
			this.globalWorkflowCache.clear();
			globalWorkflowCacheVersion = persistedVersion;
		}
		// For names [A, B] with only A cached, A is served from the cache while B is read, parsed,
		// returned and cached; a name that fails to parse is logged and left out, and never
		// cached, so it is parsed again on each call.
		for (final String workflowName : globalWorkflowNames) {
			final Workflow cachedWorkflow = globalWorkflowCache.get(workflowName);
			if (cachedWorkflow != null) {
				if (log.isDebugEnabled()) {
					log.debug("getting global workflow template: " + workflowName + " from cache");
				}
				appliedWorkflows.add(cachedWorkflow);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("global workflow template not in cache, loading from markup: " + workflowName);
				}
				try {
					final String markup = adhocWorkflowDao.getWorkflowTemplateBody(null, workflowName);
					if (log.isDebugEnabled()) {
						log.debug("workflow markup:\n" + markup);
					}
					final Workflow workflow = workflowParser.parseWorkflow(markup);
					appliedWorkflows.add(workflow);
					// A repeated name later in the same list is then served from this entry, and
					// the result holds the same Workflow twice.
					globalWorkflowCache.put(workflowName, workflow);
				} catch (WorkflowException e) {
					log.error("Error parsing global workflow template: " + workflowName, e);
				}
			}
		}
		return appliedWorkflows;
	}
	
	/**
	 * Builds a new Space holding only the key and the name, or returns null when no existing space
	 * has that key.
	 */
	private Space getSpace(String spaceKey) {
	    Space newSpace = new Space();
	    // All spaces are loaded for every key, so getLinkedSpacesList does this once per linked
	    // space.
	    List<String> allSpaceKeysInConfluence = spaceManager.getAllSpaces().stream().map(s -> s.getKey()).collect(Collectors.toList());
	    if(!allSpaceKeysInConfluence.contains(spaceKey)) {
	    	return null;
	    }
	    	
	    newSpace.setKey(spaceKey);
	    // A second lookup by key supplies the name, after the existence check above.
	    newSpace.setName(spaceManager.getSpace(spaceKey).getName());
	    return newSpace;
	   
	}

}
