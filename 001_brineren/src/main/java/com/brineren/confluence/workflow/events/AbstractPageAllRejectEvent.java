package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * Every approval of the content's current state was rejected. The page and blog post events extend
 * it, so a transition whose event is an instance of this type (the states container builds one
 * with no content) fires for both.
 */
public class AbstractPageAllRejectEvent extends ContentEvent {
    private final AbstractPage page;

    public AbstractPageAllRejectEvent(Object src) {
        this(src, null);
    }

    protected AbstractPageAllRejectEvent(Object src, AbstractPage page) {
        super(src);
        this.page = page;
    }

    public AbstractPage getAbstractPage() {
        return page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
