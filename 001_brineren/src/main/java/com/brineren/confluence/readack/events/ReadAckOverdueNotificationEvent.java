package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.event.readack.ReadAckOverdueEvent;

/**
 * The page's read confirmation passed its due date with readers still pending; they are to be
 * reminded.
 */
public class ReadAckOverdueNotificationEvent extends ContentEvent implements ReadAckOverdueEvent {
    private final AbstractPage page;

    public ReadAckOverdueNotificationEvent(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
