/*
 * Event for a task deleted from a blog post. It keeps its own reference to the post, returns it
 * from getContent and getAbstractPage, and logs the task name in quotes followed by Activity's
 * rendering of the task.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskDeletedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskDeletedEvent extends BlogPostTaskEvent implements TaskDeletedEvent {

    /**
     * Held separately so that getContent and getAbstractPage answer from this field rather than
     * from the inherited accessors.
     */
    private final BlogPost post;

    public BlogPostTaskDeletedEvent(Object src, BlogPost blogPost, PageState state, PageTask task) {
        super(src, blogPost, state, task);
        this.post = blogPost;
    }
    public ContentEntityObject getContent() {
        return post;
    }
    public AbstractPage getAbstractPage() {
        return post;
    }
    @Override
    public String toString() {
        // Returns an empty string when the post or task is null, so toString never throws on them.
        if ((getContent() == null) || (getTask() == null))
            return "";

        StringBuffer sb = new StringBuffer(TimerUtils.logDate(getTask().getDate())).append(" ").append(getContent()).append(" ");
        sb.append("got task '").append(getTask().getName()).append("' deleted ").append(Activity.toString(getTask()));

        return sb.toString();
    }


}
