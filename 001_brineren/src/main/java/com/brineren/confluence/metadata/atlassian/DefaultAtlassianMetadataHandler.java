/*
 * Writes the current workflow state into a page's status macro and saves the page.
 * updateProperties rewrites the body through XhtmlContent, replacing the first status macro whose
 * title differs from the state name, then saves and publishes a PageStatusMacroUpdateEvent. A
 * per-thread page id marks that a replacement happened and blocks re-entry while the update, save
 * and event run.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.events.PageStatusMacroUpdateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultAtlassianMetadataHandler implements AtlassianMetadataHandler {
	private static final Logger log = LoggerFactory.getLogger(DefaultAtlassianMetadataHandler.class);

	private final PageManager pageManager;
	private final XhtmlContent xhtmlContent;
	private final EventPublisher eventPublisher;
	// Guards against recursive updates on the same thread
	private final ThreadLocal<Long> threadLocal = new ThreadLocal<Long>();

	public DefaultAtlassianMetadataHandler(@ComponentImport PageManager pageManager,
			@ComponentImport XhtmlContent xhtmlContent, @ComponentImport EventPublisher eventPublisher) {
		this.pageManager = pageManager;
		this.xhtmlContent = xhtmlContent;
		this.eventPublisher = eventPublisher;
	}

	/**
	 * Returns true only when a macro was replaced and the page saved; false when status updating
	 * is off, on re-entry, when no status macro differs, or on a parse failure.
	 */
	public boolean updateProperties(final AbstractPage page, PageWorkflows pageWorkflows) {
		if (!pageWorkflows.isUpdateStatus()) {
			return false;
		}
		// Filter out recursive calls while the new body is being created
		if (threadLocal.get() != null) {
			log.error("recursively triggering update properties on " + page + " check workflow");
			return false;
		}
		try {
			String body = xhtmlContent.updateMacroDefinitions(page.getBodyAsString(),
					new DefaultConversionContext(page.toPageContext()), macroDefinition -> {
						// recursive filter 
						if (macroDefinition.getName().equals("status") && threadLocal.get() == null
								// avoid useless changes if already in the same state
								&& !pageWorkflows.getValueStore().getPageState().getName()
								.equals(macroDefinition.getParameters().get("title"))) {
							// Setting the id here makes later macros in the same body fail the
							// null check, so at most one status macro is replaced per call.
							threadLocal.set(page.getId());
							return pageWorkflows.getStateAsStatusMacro();
						}
						return macroDefinition;
					});
			// Nothing was replaced: the body is left unsaved and no event is sent.
			if (threadLocal.get() == null) {
				return false;
			}
			page.setBodyAsString(body);
			DefaultSaveContext saveContext = new DefaultSaveContext(true, false, true);
			pageManager.saveContentEntity(page, saveContext);
			// The event carries the state name that was just written into the macro.
			String newStatus = pageWorkflows.getValueStore().getPageState().getName();
			PageStatusMacroUpdateEvent event = new PageStatusMacroUpdateEvent(pageManager, page, newStatus);
			eventPublisher.publish(event);
			return true;
		} catch (XhtmlException e) {
			log.error("Could not parse properties on " + page, e);
		} finally {
			// Cleared on every exit path, so later calls on this thread that are not nested are
			// not rejected.
			threadLocal.remove();
		}
		return false;
	}
}
