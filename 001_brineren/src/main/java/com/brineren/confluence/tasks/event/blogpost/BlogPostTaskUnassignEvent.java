/*
 * Event for a task unassignment on a blog post, shaped like the assign event. It extends the
 * updated-task event with a null old task, keeps the Assignment, and formats the same log line
 * from it.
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

public class BlogPostTaskUnassignEvent extends BlogPostTaskUpdatedEvent implements TaskAssignEvent {

    private final Assignment assignment;

   public BlogPostTaskUnassignEvent(Object src, BlogPost blogPost, PageState state, PageTask task, Assignment assignment) {
        // The performer is read from the assignment, not from the page state as in the assign
        // event, so a null assignment throws here even though toString checks for one.
        super(src, blogPost, state, task, null, assignment.getPerformer());
        this.assignment = assignment;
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
        if ((getContent() == null) || (getTask() == null) || (assignment == null))
            return "";

        StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
        sb.append(" got task ").append(getTask().getName()).append(" ").append(assignment);

        return sb.toString();
    }

    /**
     * Always false, since this event takes no creation-time flag.
     */
    public boolean isAtTaskCreation() {
        return false;
    }


}
