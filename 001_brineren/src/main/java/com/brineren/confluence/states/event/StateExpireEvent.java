/*
 * Holds a page, one of its states and the PageStateTimer passed in, for workflow listeners that
 * handle expiry. getContent returns the page given to the constructor, so ContentEvent consumers
 * see that page as the content.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.timers.TimerUtils;

/**
 * An event announcing that a state has expired
 */
public class StateExpireEvent extends ContentEvent implements StateEvent, com.brineren.workflow.event.StateExpireEvent {
    private final PageState state;
    private final PageStateTimer pageStateTimer;
    private final AbstractPage page;

    public StateExpireEvent(Object src, AbstractPage page, PageState state, PageStateTimer pageStateTimer) {
        super(src);
        this.state = state;
        this.pageStateTimer = pageStateTimer;
        this.page = page;
    }

    @Override
    public PageState getState() {
        return state;
    }

    public PageStateTimer getPageStateTimer() {
        return pageStateTimer;
    }

    public AbstractPage getAbstractPage() {
        return page;
    }

    @Override
    public String toString() {
        // Returns an empty string when the state or the page is null; otherwise the text is the
        // state's log date, the page, " expired", and then the Activity text of the state.
        if(state!=null && getContent()!=null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(state.getDate())).append(" ").append(getContent());
            sb.append(" expired").append(Activity.toString(state));
            return sb.toString();
        }
        return "";
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }
}
