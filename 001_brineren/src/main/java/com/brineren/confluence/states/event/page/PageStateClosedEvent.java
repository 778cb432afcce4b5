/*
 * Tells listeners that a page left its previous state, and carries both the closed state and the
 * state that replaced it. StateManager.setState publishes it right after the transition event, and
 * only when the page had a previous state.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Event indicating a page's state has been closed.
 */
public class PageStateClosedEvent extends PageEvent implements StateTransitionEvent {
    private final PageState oldState;
    private final PageState newState;

    public PageStateClosedEvent(Object src, Page page, PageState oldState, PageState newState) {
        super(src, page);
        this.oldState = oldState;
        this.newState = newState;
    }

    /**
     * Returns the closed, earlier state.
     */
    @Override
    public PageState getPreviousEvent() {
        return oldState;
    }

    /**
     * Returns the state that replaced the closed one, not the closed state itself.
     */
    @Override
    public PageState getState() {
        return newState;
    }

    @Override
    public String toString() {
        // Returns an empty string when the new state or the page is null.
        if(newState!=null && getContent() !=null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
            // Without an old state the text reads e.g. "changed to Review" rather than "changed
            // from Draft to Review".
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
