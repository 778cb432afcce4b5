/*
 * Records that a task's due date was removed, on a page or a blog post, as an Activity with a TASK
 * / TASK_DUE_DATE_DELETED action. map extracts the content, state and task and calls the
 * three-argument buildActivity. That method passes along the task's current due-date record. The
 * four-argument overload takes the actor and time from that record and adds only the task name and
 * the state details.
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
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskDueDateDeletionMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskDueDateDeletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Handles only PageTaskDueDateDeletedEvent and BlogPostTaskDueDateDeletedEvent; other events,
     * or null, return null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskDueDateDeletedEvent) {
            PageTaskDueDateDeletedEvent pageTaskDueDateDeletedEvent = ((PageTaskDueDateDeletedEvent) event);

            return buildActivity(pageTaskDueDateDeletedEvent.getPage(), pageTaskDueDateDeletedEvent.getState(), pageTaskDueDateDeletedEvent.getTask());
        }
        if (event instanceof BlogPostTaskDueDateDeletedEvent) {
            BlogPostTaskDueDateDeletedEvent blogPostTaskDueDateDeletedEvent = ((BlogPostTaskDueDateDeletedEvent) event);

            return buildActivity(blogPostTaskDueDateDeletedEvent.getBlogPost(), blogPostTaskDueDateDeletedEvent.getState(), blogPostTaskDueDateDeletedEvent.getTask());
        }
        return null;
    }

    /**
     * Delegates with task.getCurrentDueDate(). The returned DueDateRecord supplies both the
     * performer and the time, so it must be non-null when the event is mapped.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task) throws WorkflowUserException {
        return buildActivity(abstractPage, state, task, task.getCurrentDueDate());
    }

    /**
     * This overload lets a caller pass a specific DueDateRecord instead of the task's current one.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, DueDateRecord dueDateRecord) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(dueDateRecord.getPerformer());

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        // No TASK_DUE_DATE detail is written here, unlike in TaskDueDateMapper, so the resulting
        // activity holds only the task name and the state details.
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE_DELETED), actor, details);

        // The record's getDate, the time the change was recorded, becomes the activity time; the
        // record's due date itself is not used.
        return new Activity(buildTarget(abstractPage), (dueDateRecord).getDate().getTime(), action);
    }
}
