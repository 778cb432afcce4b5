package com.brineren.confluence.workflow.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * The event a workflow trigger names to be raised after its actions ran, so other triggers can
 * react to it by that name.
 */
public class WorkflowCustomEvent extends ContentEvent {
    private final AbstractPage page;
    private final String eventName;
    private final boolean success;
    private final String message;

    public WorkflowCustomEvent(Object src, AbstractPage page, String eventName, boolean success, String message) {
        super(src);
        this.page = page;
        this.eventName = eventName;
        this.success = success;
        this.message = message;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * @return Whether every action of the trigger ran without error
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return The rendered output of the last action, or the error text when one failed
     */
    public String getMessage() {
        return message;
    }
}
