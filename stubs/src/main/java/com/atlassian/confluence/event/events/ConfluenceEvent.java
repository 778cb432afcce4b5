// Stand-in for Confluence's base event: its source and when it happened.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject {
    private final long timestamp = System.currentTimeMillis();

    protected ConfluenceEvent(Object source) {
        super(source);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
