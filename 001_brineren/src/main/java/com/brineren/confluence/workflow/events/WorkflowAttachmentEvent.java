package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;

/**
 * An attachment of a page or blog post changed in a way the workflow cares about.
 */
public abstract class WorkflowAttachmentEvent extends ContentEvent {
    private final Attachment attachment;
    private final AbstractPage page;

    protected WorkflowAttachmentEvent(Object src, Attachment attachment, AbstractPage page) {
        super(src);
        this.attachment = attachment;
        this.page = page;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    /**
     * @return The page or blog post the attachment belongs to
     */
    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
