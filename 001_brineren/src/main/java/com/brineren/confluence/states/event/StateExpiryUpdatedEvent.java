/*
 * Holds a page and one of its states for a workflow event. getContent returns the page given to
 * the constructor, and toString builds a log line from the state.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Event involving a state expiry update.
 */
public class StateExpiryUpdatedEvent extends ContentEvent implements StateEvent, com.brineren.workflow.event.StateExpiryUpdatedEvent {
    private final PageState state;
    private final AbstractPage page;

    public StateExpiryUpdatedEvent(Object src, AbstractPage page, PageState state) {
        super(src);
        this.state = state;
        this.page = page;
    }

    @Override
    public PageState getState() {
        return state;
    }

    public AbstractPage getAbstractPage() {
        return page;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    @Override
    public String toString() {
        // Returns an empty string unless both the state and the page are set; otherwise the text
        // uses the state's date, the page and the Activity text of the state.
        if(state!=null && getContent()!=null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(state.getDate())).append(" ").append(getContent());
            sb.append(" expired").append(Activity.toString(state));
            return sb.toString();
        }
        return "";
    }
}
