/*
 * An immutable event that pairs the page with the one user who confirmed reading it, and exposes
 * the page as the event's content for content event listeners.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;

/**
 * A reader confirmed that they have read the page.
 */
public class ReadAcknowledgedEventImpl extends ContentEvent implements ReadAcknowledgedEvent {
    private final AbstractPage page;
    private final ConfluenceUser user;

    public ReadAcknowledgedEventImpl(Object src, AbstractPage page, ConfluenceUser user) {
        super(src);
        this.page = page;
        this.user = user;
    }

    public ConfluenceUser getUser() {
        // The confirming user exactly as given to the constructor; nothing here checks it for
        // null.
        return user;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
