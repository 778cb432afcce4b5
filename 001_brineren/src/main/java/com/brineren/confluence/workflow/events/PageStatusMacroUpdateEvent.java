package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * The page's status macro was rewritten to show its workflow state, and the page saved.
 */
public class PageStatusMacroUpdateEvent extends ContentEvent {
    private final AbstractPage page;
    private final String status;

    public PageStatusMacroUpdateEvent(Object src, AbstractPage page, String status) {
        super(src);
        this.page = page;
        this.status = status;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    /**
     * @return The state name the status macro now shows
     */
    public String getStatus() {
        return status;
    }
}
