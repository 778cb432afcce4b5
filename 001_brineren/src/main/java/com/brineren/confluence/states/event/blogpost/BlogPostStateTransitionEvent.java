/*
 * Base blog post event for a change from one PageState to another; the init and override events
 * extend it and add a StateChangeReason. getPreviousEvent returns the old state and getState
 * returns the new one.
 */
package com.brineren.confluence.states.event.blogpost;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostStateTransitionEvent extends BlogPostEvent implements StateTransitionEvent {
    private final PageState oldState;
    private final PageState newState;

    public BlogPostStateTransitionEvent(Object src, BlogPost blogPost, PageState oldState, PageState newState) {
        super(src, blogPost);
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
        // Nothing is logged without a new state and content; the date comes from the new state,
        // and a null old state drops the "from" part, giving for example "changed to Approved".
        if(newState!=null && getContent() !=null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(newState.getDate())).append(" ").append(getContent());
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
