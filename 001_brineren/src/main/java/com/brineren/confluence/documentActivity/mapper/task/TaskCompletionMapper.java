/*
 * Converts a task-completion event on a page or a blog post into an Activity with a TASK /
 * TASK_COMPLETION action. map pulls the content, state, task and TaskCompletion record out of the
 * event and hands them to buildActivity. buildActivity attributes the action to the completion's
 * performer and adds the task name, an optional comment and the state details. The inherited
 * helpers build the target and the state details.
 */
package com.brineren.confluence.documentActivity.mapper.task;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskCompletionMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskCompletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Handles only PageTaskCompleteEvent and BlogPostTaskCompleteEvent; every other event, or
     * null, yields null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskCompleteEvent) {
            PageTaskCompleteEvent pageTaskCompleteEvent = ((PageTaskCompleteEvent) event);
            return buildActivity(pageTaskCompleteEvent.getPage(), pageTaskCompleteEvent.getState(), pageTaskCompleteEvent.getTask(), pageTaskCompleteEvent.getCompletion());
        }
        if (event instanceof BlogPostTaskCompleteEvent) {
            BlogPostTaskCompleteEvent blogPostTaskCompleteEvent = ((BlogPostTaskCompleteEvent) event);
            return buildActivity(blogPostTaskCompleteEvent.getBlogPost(), blogPostTaskCompleteEvent.getState(), blogPostTaskCompleteEvent.getTask(), blogPostTaskCompleteEvent.getCompletion());
        }

        return null;
    }

    /**
     * Follows the same shape as the assignment mapper but adds no assignee detail. Both the actor
     * and the timestamp come from the TaskCompletion record rather than from the task.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, TaskCompletion taskCompletion) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(taskCompletion.getPerformer());
        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());
        final String taskCompletionComment = taskCompletion.getComment();

        // A null or zero-length comment is left out; for example, a comment of "" adds no
        // TASK_COMMENT entry.
        if (!StringUtils.isEmpty(taskCompletionComment)) {
            details.addDetail(ActionDetailType.TASK_COMMENT, taskCompletionComment);
        }

        // The state details are appended after the task-specific entries.
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_COMPLETION),
                actor, details);

        // The completion date, converted to epoch milliseconds, is the activity time, so it must
        // be non-null.
        return new Activity(buildTarget(abstractPage), taskCompletion.getDate().getTime(), action);
    }
}
