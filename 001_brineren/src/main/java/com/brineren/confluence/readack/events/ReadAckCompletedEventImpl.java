/*
 * An immutable event that pairs a page with the epoch-millisecond time of its last read
 * confirmation, and hands the page out as the event's content so content event listeners can reach
 * it.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;

/**
 * Every reader of the page has confirmed; the timestamp is the last confirmation.
 */
public class ReadAckCompletedEventImpl extends ContentEvent implements ReadAckCompletedEvent {
    private final AbstractPage page;
    private final Long ackTimestamp;

    public ReadAckCompletedEventImpl(Object src, AbstractPage page, Long ackTimestamp) {
        super(src);
        this.page = page;
        this.ackTimestamp = ackTimestamp;
    }

    @Override
    public Long getAckTimestamp() {
        // Returned exactly as passed to the constructor; nothing here checks it for null.
        return ackTimestamp;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
