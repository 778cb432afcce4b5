package com.brineren.confluence.documentActivity.listener;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.util.WorkflowsListener;

import org.springframework.stereotype.Component;

/**
 * Hands every content event, the host's (page and blog post removal and move among them) and the
 * plugin's workflow events (states, approvals, tasks, read confirmations), to the document
 * activity, which records the workflow events and keeps the records in step with removed and moved
 * content. The dark feature brineren.workflows.newactivity.listener.disabled switches it off; an
 * unknown feature state counts as switched off, as for the rest of the document activity.
 */
@Component
public class DocumentActivityEventListener extends WorkflowsListener {

    private final EventHistoryManager eventHistoryManager;
    private final DarkFeatureManager darkFeatureManager;

    public DocumentActivityEventListener(@ComponentImport EventPublisher eventPublisher,
                                         EventHistoryManager eventHistoryManager,
                                         @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(eventPublisher);
        this.eventHistoryManager = eventHistoryManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @EventListener
    public void contentEvent(ContentEvent event) {
        if (Boolean.FALSE.equals(darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.DOC_ACTIVITIES_LISTENER_DISABLED).orElse(true))) {
            eventHistoryManager.processHistoryEvent(event);
        }
    }
}
