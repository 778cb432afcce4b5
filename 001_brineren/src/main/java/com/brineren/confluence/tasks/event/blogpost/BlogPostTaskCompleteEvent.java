/*
 * Records a task completion on a blog post. The base task event holds the post, page state and
 * task, and this class adds the TaskCompletion, which also supplies the date that starts the
 * toString line.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskCompleteEvent extends BlogPostTaskEvent implements TaskCompleteEvent {

    private final TaskCompletion completion;

    public BlogPostTaskCompleteEvent(Object src, BlogPost blogPost, PageState state, PageTask task, TaskCompletion completion) {
        super(src, blogPost, state, task);
        this.completion = completion;
    }

    public AbstractPage getAbstractPage() {
        return getBlogPost();
    }
    public TaskCompletion getCompletion() {
        return completion;
    }
    @Override
    public String toString() {
        // Any missing part yields an empty string, so logging never dereferences a null task or
        // completion.
        if ((getContent() == null) || (getTask() == null) || (completion == null))
            return "";

        // The line reads as the formatted completion date, the content, "got task", the task name
        // and the completion's own text.
        StringBuffer sb = new StringBuffer(TimerUtils.logDate(completion.getDate())).append(" ").append(getContent()).append(" ");
        sb.append("got task ").append(getTask().getName()).append(" ").append(completion.toString());

        return sb.toString();
    }


}
