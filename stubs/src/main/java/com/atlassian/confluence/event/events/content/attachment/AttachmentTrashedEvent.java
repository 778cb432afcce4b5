// Stand-in for Confluence's event: attachments of a piece of content were moved to the trash.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentTrashedEvent extends ContentEvent {
    private final ContentEntityObject content;
    private final List<Attachment> attachments;

    public AttachmentTrashedEvent(Object source, ContentEntityObject content, List<Attachment> attachments) {
        super(source);
        this.content = content;
        this.attachments = attachments == null ? new ArrayList<>() : new ArrayList<>(attachments);
    }

    /**
     * The content the attachments belong to.
     */
    @Override
    public ContentEntityObject getContent() {
        return content;
    }

    public List<Attachment> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }
}
