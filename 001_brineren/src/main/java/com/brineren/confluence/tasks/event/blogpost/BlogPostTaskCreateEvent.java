/*
 * Event for a task newly created on a blog post. It adds nothing to the base task event except the
 * page accessor and a log line made from the task's date, its name and Activity's rendering of the
 * task.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskCreateEvent extends BlogPostTaskEvent implements TaskCreateEvent {

    public BlogPostTaskCreateEvent(Object src, BlogPost blogPost, PageState state, PageTask task) {
        super(src, blogPost, state, task);
    }
    public AbstractPage getAbstractPage() {
        return getBlogPost();
    }
    @Override
    public String toString() {
        if ((getContent() == null) || (getTask() == null))
            return "";

        // No assignment or completion record exists here, so the date is taken from the task
        // itself.
        StringBuffer sb = new StringBuffer(TimerUtils.logDate(getTask().getDate())).append(" ").append(getContent()).append(" ");
        sb.append("got task ").append(getTask().getName()).append(" created ").append(Activity.toString(getTask()));

        return sb.toString();
    }


}
