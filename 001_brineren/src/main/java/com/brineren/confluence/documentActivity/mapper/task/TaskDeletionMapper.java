/*
 * Maps a task-deletion event on a page or a blog post to an Activity with a TASK / TASK_DELETION
 * action. The deleted task carries a deletion record. That record supplies the actor, the optional
 * comment and the timestamp, while the task supplies only its name. The inherited helpers add the
 * target and the workflow-state details.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDeletedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskDeletionMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskDeletionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Only PageTaskDeletedEvent and BlogPostTaskDeletedEvent are handled; anything else, or null,
     * gives null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if ((event instanceof PageTaskDeletedEvent)) {
            PageTaskDeletedEvent pageTaskDeletedEvent = ((PageTaskDeletedEvent) event);
            return buildActivity(pageTaskDeletedEvent.getPage(), pageTaskDeletedEvent.getState(), pageTaskDeletedEvent.getTask());
        }
        if ((event instanceof BlogPostTaskDeletedEvent)) {
            BlogPostTaskDeletedEvent blogPostTaskDeletedEvent = ((BlogPostTaskDeletedEvent) event);
            return buildActivity(blogPostTaskDeletedEvent.getBlogPost(), blogPostTaskDeletedEvent.getState(), blogPostTaskDeletedEvent.getTask());
        }
        return null;
    }

    /**
     * Everything except the task name comes from deletedTask.getDeletion(). That call is made
     * three times, so the deletion record must be present and non-null before this method runs.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask deletedTask) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(deletedTask.getDeletion().getPerformer());

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, deletedTask.getName());

        final String taskDeletedComment = deletedTask.getDeletion().getComment();

        // isEmpty skips both null and "", so the deletion comment is added only when it has at
        // least one character.
        if (!StringUtils.isEmpty(taskDeletedComment)) {
            details.addDetail(ActionDetailType.TASK_COMMENT, taskDeletedComment);
        }

        // The state details follow the task name and the optional comment.
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_DELETION),
                actor, details);

        // The timestamp is the deletion record's date, not the task's creation date, so the
        // activity is placed at the moment of deletion.
        return new Activity(buildTarget(abstractPage), deletedTask.getDeletion().getDate().getTime(), action);
    }
}
