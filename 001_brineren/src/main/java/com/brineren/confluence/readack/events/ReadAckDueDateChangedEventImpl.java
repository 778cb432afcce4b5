/*
 * An immutable event that pairs the page with its new due date in epoch milliseconds and exposes
 * the page as the event's content.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.readack.ReadAckDueDateChangedEvent;

/**
 * The due date of the page's read confirmation was set, changed or cleared (null).
 */
public class ReadAckDueDateChangedEventImpl extends ContentEvent implements ReadAckDueDateChangedEvent {
    private final AbstractPage page;
    private final Long dueDate;

    public ReadAckDueDateChangedEventImpl(Object src, AbstractPage page, Long dueDate) {
        super(src);
        this.page = page;
        this.dueDate = dueDate;
    }

    public Long getDueDate() {
        // Returned unchanged, so a cleared due date reaches listeners as null.
        return dueDate;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
