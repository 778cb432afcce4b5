/*
 * Builds the activity of a released task. map tells the page and blog post events apart by class,
 * pulls the page, state, task, assignment and the task's unassigned user from each, and hands them
 * to buildActivity; any other event gives null. buildActivity takes the actor from the
 * assignment's performer, collects the task name, an optional comment, the released user and the
 * state details, and times the activity by the assignment's date.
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
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUnassignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUnassignEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.WorkflowUserException;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns page and blog post task unassignment events (an assignment without assignee) into one
 * activity of type TASK with subtype TASK_UNASSIGNMENT.
 */
public class TaskUnassignmentMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public TaskUnassignmentMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageTaskUnassignEvent) {
            PageTaskUnassignEvent pageTaskUnassignEvent = (PageTaskUnassignEvent) event;
            // The released user is read from the task, not from the assignment.
            return buildActivity(pageTaskUnassignEvent.getPage(), pageTaskUnassignEvent.getState(), pageTaskUnassignEvent.getTask(),
                    pageTaskUnassignEvent.getAssignment(), pageTaskUnassignEvent.getTask().getUnassignedUser());
        }
        if (event instanceof BlogPostTaskUnassignEvent) {
            BlogPostTaskUnassignEvent blogPostTaskUnassignEvent = (BlogPostTaskUnassignEvent) event;
            return buildActivity(blogPostTaskUnassignEvent.getBlogPost(), blogPostTaskUnassignEvent.getState(),
                    blogPostTaskUnassignEvent.getTask(), blogPostTaskUnassignEvent.getAssignment(),
                    blogPostTaskUnassignEvent.getTask().getUnassignedUser());
        }
        // Unhandled event types return null.
        return null;
    }

    /**
     * The actor is whoever released the task. The user released (the assignee of the assignment
     * before this one; null when there was none) becomes the detail's participant.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, PageTask task, Assignment taskUnassignment,
                                     String unassignedUser) throws WorkflowUserException {
        // The performer of this assignment, not the released user, is the actor.
        final Actor actor = actorUtils.buildActor(taskUnassignment.getPerformer());

        final ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.TASK_NAME, task.getName());

        // isEmpty skips null and empty comments; a comment made only of blanks is still recorded.
        if (!StringUtils.isEmpty(taskUnassignment.getComment())) {
            details.addDetail(ActionDetailType.TASK_COMMENT, taskUnassignment.getComment());
        }

        if (unassignedUser != null) {
            final Actor unassigned = actorUtils.buildActor(unassignedUser);
            // The value is the released user's id with no key. Since TASK_USER_UNASSIGNED is a
            // participant type, ActivityRecordMapper rebuilds the participant from this stored
            // value when the record is read back.
            details.addDetail(ActionDetailType.TASK_USER_UNASSIGNED, unassigned.getId(), null, unassigned);
        }
        // State details go after the task details; ActivityRecordMapper looks up STATE_NAME,
        // STATE_ID and IS_PUBLISHED among them to fill the record's state columns.
        details.addAll(buildStateActionDetails(state));

        final Action action = new Action(new ActionType(ActionType.Type.TASK, ActionType.Subtype.TASK_UNASSIGNMENT),
                actor, details);

        // Date.getTime gives epoch milliseconds, so the moment is the assignment's own date; no
        // clock is read here.
        return new Activity(buildTarget(abstractPage), taskUnassignment.getDate().getTime(), action);
    }
}
