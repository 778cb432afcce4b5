/*
 * An immutable event that names the page and the set of users just asked to confirm reading it,
 * with the page exposed as the event's content.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;

import java.util.Set;

/**
 * Readers were asked to confirm that they have read the page.
 */
public class ReadAckCreatedEventImpl extends ContentEvent implements ReadAckCreatedEvent {
    private final AbstractPage page;
    private final Set<ConfluenceUser> users;

    public ReadAckCreatedEventImpl(Object src, AbstractPage page, Set<ConfluenceUser> users) {
        super(src);
        this.page = page;
        // The set is stored as passed in, not copied, so any later change to the caller's set
        // shows through getUsers.
        this.users = users;
    }

    @Override
    public Set<ConfluenceUser> getUsers() {
        return users;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
