/*
 * Holds a blog post task and the PageTask it had before, as oldTask, so a TaskUpdatedEvent
 * listener can compare them; the post, page state and current task are kept by the base task
 * event.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

public class BlogPostTaskDueDateUpdatedEvent extends BlogPostTaskEvent implements TaskUpdatedEvent {
    private final PageTask oldTask;

    public BlogPostTaskDueDateUpdatedEvent(Object src, BlogPost blogpost, PageState state, PageTask task, PageTask oldTask) {
        super(src, blogpost, state, task);
        this.oldTask = oldTask;
    }
    public PageTask getOldTask() {
        return oldTask;
    }
}
