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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns page and blog post task update events (a new name or description) into one activity of
 * type TASK with subtype TASK_UPDATE. The assign and unassign events are update events too; they
 * are matched by their own mappers, which come first.
 */
public class TaskUpdateMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskUpdateMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskUpdatedEvent) {
            PageTaskUpdatedEvent pageTaskUpdatedEvent = (PageTaskUpdatedEvent) event;
            return buildActivity(pageTaskUpdatedEvent.getPage(), pageTaskUpdatedEvent.getState(), pageTaskUpdatedEvent.getTask(),
                    pageTaskUpdatedEvent.getPerformer(), pageTaskUpdatedEvent.getTimestamp());
        }
        if (event instanceof BlogPostTaskUpdatedEvent) {
            BlogPostTaskUpdatedEvent blogPostTaskUpdatedEvent = (BlogPostTaskUpdatedEvent) event;
            return buildActivity(blogPostTaskUpdatedEvent.getBlogPost(), blogPostTaskUpdatedEvent.getState(),
                    blogPostTaskUpdatedEvent.getTask(), blogPostTaskUpdatedEvent.getPerformer(), blogPostTaskUpdatedEvent.getTimestamp());
        }
        // Unhandled event types return null.
        return null;
    }

    /**
     * The task keeps no record of its updates, so the activity time is the event's own time. The
     * task's current name and description are recorded.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, String performer, long timestamp) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(performer);

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        if (!StringUtils.isEmpty(task.getComment())) {
            details.addDetail(ActionDetailType.TASK_DESCRIPTION, task.getComment());
        }
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_UPDATE), actor, details);

        return new Activity(buildTarget(abstractPage), timestamp, action);
    }
}
