package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Base class for the init and override events. It carries the states before and after a change to
 * a page.
 */
public class PageStateTransitionEvent extends PageEvent implements StateTransitionEvent {
    private final PageState oldState;
    private final PageState newState;

    public PageStateTransitionEvent(Object src, Page page, PageState oldState, PageState newState) {
        super(src, page);
        this.oldState = oldState;
        this.newState = newState;
    }

    @Override
    public PageState getPreviousEvent() {
        return oldState;
    }

    @Override
    public PageState getState() {
        return newState;
    }

    @Override
    public String toString() {
        // Returns an empty string when the new state or the page is null.
        if(newState!=null && getContent() !=null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
            // Without an old state, the text reads "changed to" followed only by the new state.
            if(oldState!=null)
                sb.append(" changed from ").append(oldState.getState()).append(" to ").append(newState.getState());
            else
                sb.append(" changed to ").append(newState.getState());
            sb.append(" ").append(Activity.toString(newState));
            return sb.toString();
        }
        return "";
    }
}
