/*
 * Builds an Activity with a TASK / TASK_CREATION action when a task is created on a page or a blog
 * post. Unlike the other task mappers, it takes no separate record: the performer, date and
 * comment are all read from the PageTask itself. The inherited helpers supply the target and the
 * workflow-state details.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

public class TaskCreationMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskCreationMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Recognises PageTaskCreateEvent and BlogPostTaskCreateEvent; other events, or null, return
     * null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskCreateEvent) {
            PageTaskCreateEvent pageTaskCreateEvent = ((PageTaskCreateEvent) event);

            return buildActivity(pageTaskCreateEvent.getPage(), pageTaskCreateEvent.getState(), pageTaskCreateEvent.getTask());
        }
        if (event instanceof BlogPostTaskCreateEvent) {
            BlogPostTaskCreateEvent blogPostTaskCreateEvent = ((BlogPostTaskCreateEvent) event);

            return buildActivity(blogPostTaskCreateEvent.getBlogPost(), blogPostTaskCreateEvent.getState(), blogPostTaskCreateEvent.getTask());
        }

        return null;
    }

    /**
     * The actor is the task's own performer. Here the state details are added before the optional
     * description, whereas the assignment, completion and deletion mappers put the comment before
     * the state details.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(task.getPerformer());

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        details.addAll(buildStateActionDetails(state));

        // The null and length check has the same effect as StringUtils.isEmpty. The task's comment
        // is filed as TASK_DESCRIPTION, not TASK_COMMENT, so a comment of "" adds nothing.
        if (task.getComment() != null && task.getComment().length() > 0) {
            details.addDetail(ActionDetailType.TASK_DESCRIPTION, task.getComment());
        }


        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_CREATION), actor, details);

        // The activity time is the task's date in epoch milliseconds, so task.getDate must not be
        // null.
        return new Activity(buildTarget(abstractPage), task.getDate().getTime(), action);
    }
}
