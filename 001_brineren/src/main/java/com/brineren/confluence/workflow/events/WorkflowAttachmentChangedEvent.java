package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;

/**
 * The attachments of the page or blog post changed (an attachment was added, updated or removed).
 */
public class WorkflowAttachmentChangedEvent extends WorkflowAttachmentEvent {
    public WorkflowAttachmentChangedEvent(Object src, Attachment attachment, AbstractPage page) {
        super(src, attachment, page);
    }
}
