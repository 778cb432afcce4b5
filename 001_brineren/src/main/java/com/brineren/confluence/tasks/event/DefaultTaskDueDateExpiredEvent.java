/*
 * Content event that carries a task together with its page and workflow state, and exposes the
 * page as the event's Confluence content. The fields are set once in the constructor and only read
 * through the getters.
 */
package com.brineren.confluence.tasks.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;

import javax.validation.constraints.NotNull;

public class DefaultTaskDueDateExpiredEvent extends ContentEvent implements TaskDueDateExpiredEvent {


    PageTask task;
    AbstractPage page;
    PageState state;

    public DefaultTaskDueDateExpiredEvent(Object source, PageTask task, AbstractPage page, PageState state) {
        super(source);
        this.task = task;
        this.page = page;
        this.state = state;
    }

    @Override
    public PageTask getTask() {
        return task;
    }

    @Override
    @NotNull
    public ContentEntityObject getContent() {
        // The page given to the constructor doubles as the event's content.
        return page;
    }

    @Override
    public PageState getState() {
        return state;
    }
}
