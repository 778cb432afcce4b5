// Stand-in for Confluence's event about a piece of content.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class ContentEvent extends ConfluenceEvent {
    private final boolean suppressNotifications;

    protected ContentEvent(Object source) {
        this(source, false);
    }

    protected ContentEvent(Object source, boolean suppressNotifications) {
        super(source);
        this.suppressNotifications = suppressNotifications;
    }

    public abstract ContentEntityObject getContent();

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }
}
