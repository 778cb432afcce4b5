package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.PageState;

/**
 * The approvals of the content's current state are reset, because the content (or one of its
 * attachments) changed and the space resets approvals on update. The content is the event's
 * source.
 */
public class ApprovalsResetEvent extends ContentEvent implements StateEvent {
    private final AbstractPage page;
    private final PageState state;

    public ApprovalsResetEvent(AbstractPage page, PageState state) {
        super(page);
        this.page = page;
        this.state = state;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    @Override
    public PageState getState() {
        return state;
    }
}
