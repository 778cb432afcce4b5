package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;

/**
 * An attachment was removed from the page or blog post.
 */
public class WorkflowAttachmentRemoveEvent extends WorkflowAttachmentEvent {
    public WorkflowAttachmentRemoveEvent(Object src, Attachment attachment, AbstractPage page) {
        super(src, attachment, page);
    }
}
