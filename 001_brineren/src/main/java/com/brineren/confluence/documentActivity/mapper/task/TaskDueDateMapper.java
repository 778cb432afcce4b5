/*
 * Records that a task's due date was set or changed, on a page or a blog post, as an Activity with
 * a TASK / TASK_DUE_DATE action. map accepts four event types and sends each one's content, state
 * and task to the three-argument buildActivity. That method fetches the task's current
 * DueDateRecord and hands it to the four-argument overload. The overload takes the actor and
 * activity time from the record and writes the new due date as a detail. The inherited helpers
 * build the target and the workflow-state details.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskDueDateMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskDueDateMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Created and updated events, for pages and for blog posts, all reach the same buildActivity,
     * so the resulting Activity does not record whether a due date was newly set or changed. Any
     * other event, or null, returns null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskDueDateCreatedEvent) {
            PageTaskDueDateCreatedEvent pageTaskDueDateCreatedEvent = ((PageTaskDueDateCreatedEvent) event);

            return buildActivity(pageTaskDueDateCreatedEvent.getPage(), pageTaskDueDateCreatedEvent.getState(), pageTaskDueDateCreatedEvent.getTask());
        }
        if (event instanceof BlogPostTaskDueDateCreatedEvent) {
            BlogPostTaskDueDateCreatedEvent blogPostTaskDueDateCreatedEvent = ((BlogPostTaskDueDateCreatedEvent) event);

            return buildActivity(blogPostTaskDueDateCreatedEvent.getBlogPost(), blogPostTaskDueDateCreatedEvent.getState(), blogPostTaskDueDateCreatedEvent.getTask());
        }
        if (event instanceof PageTaskDueDateUpdatedEvent) {
            PageTaskDueDateUpdatedEvent pageTaskDueDateUpdatedEvent = ((PageTaskDueDateUpdatedEvent) event);

            return buildActivity(pageTaskDueDateUpdatedEvent.getPage(), pageTaskDueDateUpdatedEvent.getState(), pageTaskDueDateUpdatedEvent.getTask());
        }
        if (event instanceof BlogPostTaskDueDateUpdatedEvent) {
            BlogPostTaskDueDateUpdatedEvent blogPostTaskDueDateUpdatedEvent = ((BlogPostTaskDueDateUpdatedEvent) event);

            return buildActivity(blogPostTaskDueDateUpdatedEvent.getBlogPost(), blogPostTaskDueDateUpdatedEvent.getState(), blogPostTaskDueDateUpdatedEvent.getTask());
        }
        return null;
    }

    /**
     * Uses the task's current due-date record, which must be non-null because both its performer
     * and its dates are read.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task) throws WorkflowUserException {
        return buildActivity(abstractPage, state, task, task.getCurrentDueDate());
    }
    /**
     * Lets a caller supply a particular DueDateRecord, for example one other than the task's
     * current record.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, DueDateRecord dueDateRecord) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(dueDateRecord.getPerformer());

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        // getDueDate is the deadline itself and is stored as epoch milliseconds in text. For
        // example, a due date with getTime() of 86400000 becomes "86400000". It must be non-null.
        details.addDetail(ActionDetailType.TASK_DUE_DATE, String.valueOf(dueDateRecord.getDueDate().getTime()));

        // The state details come after the task name and the due date.
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE), actor, details);

        // getDate is when the record was made, so the activity is placed at the time of the
        // change, not at the deadline held in getDueDate.
        return new Activity(buildTarget(abstractPage), (dueDateRecord).getDate().getTime(), action);
    }


}
