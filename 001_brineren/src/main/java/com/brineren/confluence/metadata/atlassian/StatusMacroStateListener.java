package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateClosedEvent;
import com.brineren.confluence.states.event.page.PageStateClosedEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the page's status macro in step with its state: after each state change the metadata handler replaces the
 * status macro when the page's workflow asks for it (updatestatus). The closed event of the state left is part of
 * the same change, so it is not handled again.
 */
@Component
public class StatusMacroStateListener extends WorkflowsListener {
	private static final Logger log = LoggerFactory.getLogger(StatusMacroStateListener.class);

	private final WorkflowAccessor workflowAccessor;
	private final AtlassianMetadataHandler atlassianMetadataHandler;

	public StatusMacroStateListener(@ComponentImport EventPublisher eventPublisher, WorkflowAccessor workflowAccessor,
			AtlassianMetadataHandler atlassianMetadataHandler) {
		super(eventPublisher);
		this.workflowAccessor = workflowAccessor;
		this.atlassianMetadataHandler = atlassianMetadataHandler;
	}

	@EventListener
	public void stateChanged(StateTransitionEvent event) {
		if (!(event instanceof ConfluenceEvent) || event instanceof PageStateClosedEvent || event instanceof BlogPostStateClosedEvent) {
			return;
		}
		try {
			PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(null, (ConfluenceEvent) event);
			if (pageWorkflows != null) {
				atlassianMetadataHandler.updateProperties((AbstractPage) event.getContent(), pageWorkflows);
			}
		} catch (WorkflowException | RuntimeException e) {
			log.error("Could not update the status macro of " + event.getContent(), e);
		}
	}
}
