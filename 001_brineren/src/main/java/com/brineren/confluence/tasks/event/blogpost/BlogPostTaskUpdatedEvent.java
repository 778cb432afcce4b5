/*
 * Adds to the base task event the task as it was before the update and the name of whoever caused
 * it. Both are set once in the constructor, and the assign and unassign events pass null for the
 * old task.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

public class BlogPostTaskUpdatedEvent extends BlogPostTaskEvent implements TaskUpdatedEvent {
    private final PageTask oldTask;
    private final String performer;

    public BlogPostTaskUpdatedEvent(Object src, BlogPost blogpost, PageState state, PageTask task, PageTask oldTask, String performer) {
        super(src, blogpost, state, task);
        this.oldTask = oldTask;
        this.performer = performer;
    }
    public PageTask getOldTask() {
        return oldTask;
    }
    /**
     * Return who caused this event.
     */
    public String getPerformer() {
        return performer;
    }
}
