/*
 * Task event built without real content: it holds only a task made from a name and an optional
 * state made from a state name, and the page and content getters return null. The subclasses reuse
 * it to provide the specific event types.
 */
package com.brineren.confluence.tasks.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.TaskType;

import org.apache.commons.lang3.StringUtils;

public class DummyTaskEvent extends ConfluenceEvent implements TaskEvent {

    /**
     * One shared object serves as the source for every instance, since no real source exists.
     */
    private static final Object SOURCE = new Object();
    private PageTask pageTask;
    private PageState pageState = null;

    public DummyTaskEvent(String taskName) {
        super(SOURCE);
        // A null or blank name such as " " leaves the task null, so getTask then returns null.
        if(StringUtils.isNotBlank(taskName)) {
            pageTask = new PageTask(null, taskName, TaskType.DEFAULT, null);
        }
    }

    public DummyTaskEvent(String taskName, String state) {
        this(taskName);
        // The state here is a new PageState built from the given name, not one read from storage.
        this.pageState = new PageState(state);
    }

    @Override
    public PageState getState() {
        return pageState;
    }

    @Override
    public PageTask getTask() {
        return pageTask;
    }

    @Override
    public AbstractPage getAbstractPage() {
        return null;
    }

    @Override
    public ContentEntityObject getContent() {
        return null;
    }
}
