/*
 * Event for a task assignment on a blog post. It reuses the updated-task event with no old task,
 * takes the performer from the page state, and adds the Assignment plus a flag saying whether it
 * happened at task creation. getAssignable and getAbstractPage return the task and the blog post,
 * so listeners typed on TaskAssignEvent can reach both.
 */
package com.brineren.confluence.tasks.event.blogpost;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class BlogPostTaskAssignEvent extends BlogPostTaskUpdatedEvent implements TaskAssignEvent {

    private final Assignment assignment;

    private final boolean atTaskCreation;

    public BlogPostTaskAssignEvent(Object src, BlogPost blogPost, PageState state, PageTask task, Assignment assignment, boolean atTaskCreation) {
        // The old task is passed as null and the performer is read from state, so a null state
        // throws here.
        super(src, blogPost, state, task, null, state.getPerformer());
        this.assignment = assignment;
        this.atTaskCreation = atTaskCreation;
    }

    public Assignment getAssignment() {
        return assignment;
    }

    public Assignable getAssignable() {
        return getTask();
    }

    public AbstractPage getAbstractPage() {
        return getBlogPost();
    }
    @Override
    public String toString() {
        // Returns an empty string instead of throwing when the content, task or assignment is
        // missing.
        if ((getContent() == null) || (getTask() == null) || (assignment == null))
            return "";

        // The line is the assignment's formatted date, the content, the task name, then the
        // assignment's own text.
        StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
        sb.append(" got task ").append(getTask().getName()).append(" ").append(assignment);

        return sb.toString();
    }

    public boolean isAtTaskCreation() {
        return this.atTaskCreation;
    }


}
