/*
 * Produces an Activity with a TASK / TASK_DUE_DATE_EXPIRED action when a
 * DefaultTaskDueDateExpiredEvent reports that a task passed its due date. No user performs this
 * change, so the action is credited to the workflow actor from ActorUtils. The activity time is
 * the event's timestamp. The inherited helpers supply the target and the state details.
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
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.model.PageTask;

import java.util.Date;

public class TaskDueDateExpiryMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskDueDateExpiryMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Unlike the other task mappers, this map declares no WorkflowUserException. The event's
     * content is cast to AbstractPage, so content of any other type throws ClassCastException; any
     * other event type, or null, returns null.
     */
    @Override
    public Activity map(ConfluenceEvent event) {
        if (event instanceof DefaultTaskDueDateExpiredEvent) {
            DefaultTaskDueDateExpiredEvent defaultTaskDueDateExpiredEvent = ((DefaultTaskDueDateExpiredEvent) event);
            return buildActivity((AbstractPage) defaultTaskDueDateExpiredEvent.getContent(), defaultTaskDueDateExpiredEvent.getState(), defaultTaskDueDateExpiredEvent.getTask(), defaultTaskDueDateExpiredEvent.getTimestamp());
        }

        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, long timestamp) {
        // buildWorkflowActor stands for the workflow itself, not a performer taken from a record.
        final Actor actor = actorUtils.buildWorkflowActor();


        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        details.addAll(buildStateActionDetails(state));

        // The due date is read from task.getDueDate(), not from a DueDateRecord, and is stored as
        // epoch milliseconds in text. For example, a Date whose getTime() is 86400000 is stored as
        // "86400000". When the due date is null, the detail is left out.
        final Date expiredDate = task.getDueDate();
        if (expiredDate != null) {
            details.addDetail(ActionDetailType.TASK_DUE_DATE, String.valueOf(expiredDate.getTime()));
        }

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DUE_DATE_EXPIRED), actor, details);

        // The timestamp comes straight from the event, not from any task date.
        return new Activity(buildTarget(abstractPage), timestamp, action);
    }
}
