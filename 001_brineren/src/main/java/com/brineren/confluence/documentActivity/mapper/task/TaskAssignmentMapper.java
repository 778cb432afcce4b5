/*
 * Turns a task-assignment event on a page or a blog post into an Activity record. map reads the
 * content, workflow state, task and Assignment from whichever of the two event types arrived and
 * passes them to buildActivity. buildActivity resolves the actor through the ActorUtils given to
 * the constructor, collects the action details and wraps them in a TASK / TASK_ASSIGNMENT action.
 * The inherited buildTarget and buildStateActionDetails helpers supply the activity's target and
 * the workflow-state details.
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
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

public class TaskAssignmentMapper extends GenericEventActivityMapper implements EventActivityMapper {


    public TaskAssignmentMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Only PageTaskAssignEvent and BlogPostTaskAssignEvent are mapped. Any other event type falls
     * through to null, and so does a null event, because instanceof is false for null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskAssignEvent) {
            PageTaskAssignEvent pageTaskAssignEvent = ((PageTaskAssignEvent) event);

            return buildActivity(pageTaskAssignEvent.getPage(), pageTaskAssignEvent.getState(), pageTaskAssignEvent.getTask(), pageTaskAssignEvent.getAssignment());
        }
        if (event instanceof BlogPostTaskAssignEvent) {
            BlogPostTaskAssignEvent blogPostTaskAssignEvent = ((BlogPostTaskAssignEvent) event);

            return buildActivity(blogPostTaskAssignEvent.getBlogPost(), blogPostTaskAssignEvent.getState(), blogPostTaskAssignEvent.getTask(), blogPostTaskAssignEvent.getAssignment());
        }
        return null;
    }

    /**
     * The actor is the assignment's performer, not the assignee; the assignee is recorded
     * separately as a detail. Details are added in this order: task name, the optional comment,
     * the assignee, then the state details.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, Assignment taskAssignment) throws WorkflowUserException {
        final Actor actor = actorUtils.buildActor(taskAssignment.getPerformer());

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        final String taskAssignmentComment = taskAssignment.getComment();

        // StringUtils.isEmpty is true for both null and "", so a missing comment adds no
        // TASK_COMMENT entry. A comment of a single space is not empty and is kept.
        if (!StringUtils.isEmpty(taskAssignmentComment)) {
            details.addDetail(ActionDetailType.TASK_COMMENT, taskAssignmentComment);
        }

        final Actor assignee = actorUtils.buildActor(taskAssignment.getAssignee());
        // The assignee's id becomes the detail value, and the built Actor object is attached to
        // the same entry.
        details.addDetail(ActionDetailType.TASK_USER_ASSIGNED, assignee.getId(), null, assignee);
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_ASSIGNMENT),
                actor, details);

        // The timestamp is the assignment's own date in epoch milliseconds, not the time the event
        // was handled, so the Assignment's getDate must be non-null.
        return new Activity(buildTarget(abstractPage), taskAssignment.getDate().getTime(), action);
    }
}
