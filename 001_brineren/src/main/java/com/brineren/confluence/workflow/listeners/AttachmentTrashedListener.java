/*
 * Turns a Confluence attachment-trash event into workflow events. For each trashed attachment on a
 * page it publishes a WorkflowAttachmentRemoveEvent and then a WorkflowAttachmentChangedEvent,
 * both carrying the original event source. They go out through the EventPublisher held by
 * WorkflowsListener.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;

import org.springframework.stereotype.Component;

@Component
public class AttachmentTrashedListener extends WorkflowsListener {

    public AttachmentTrashedListener(@ComponentImport EventPublisher eventPublisher) {
        super(eventPublisher);
    }

    @EventListener
    public void handle(AttachmentTrashedEvent event) {
        // Attachments trashed from content that is not an AbstractPage produce no workflow events.
        if (event.getContent() instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) event.getContent();
            for (Attachment attachment : event.getAttachments()) {
                // attachment removed event
                WorkflowAttachmentRemoveEvent workflowEvent =
                        new WorkflowAttachmentRemoveEvent(event.getSource(), attachment, page);
                // The removal is published before the change event for the same attachment.
                // Trashing three attachments publishes six events, as remove-then-change pairs.
                eventPublisher.publish(workflowEvent);
                // attachment content change event
                WorkflowAttachmentChangedEvent attachmentChangedEvent =
                        new WorkflowAttachmentChangedEvent(event.getSource(), attachment, page);

                eventPublisher.publish(attachmentChangedEvent);
            }
        }
    }
}
