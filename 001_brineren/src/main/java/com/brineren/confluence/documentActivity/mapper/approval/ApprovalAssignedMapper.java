/*
 * Converts an approval-assigned event on a page or a blog post into an Activity recording that a
 * user was assigned to an approval check. map takes the check's current assignment and passes it,
 * with the page and state, to buildActivity. ApprovalsMapper also calls buildActivity for each
 * assignment history entry. The performer becomes the actor, and the assignee is attached as a
 * detail together with the role name and the page state.
 */
package com.brineren.confluence.documentActivity.mapper.approval;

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
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Assignment;

public class ApprovalAssignedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public ApprovalAssignedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Returns null for any event that is neither the page nor the blog-post assigned event.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {

        if (event instanceof PageApprovalAssignedEvent) {
            PageApprovalAssignedEvent pageApprovalAssignedEvent = (PageApprovalAssignedEvent) event;
            return buildActivity(
                    pageApprovalAssignedEvent.getAbstractPage(),
                    pageApprovalAssignedEvent.getState(),
                    pageApprovalAssignedEvent.getApprovalCheck(),
                    pageApprovalAssignedEvent.getApprovalCheck().getCurrentAssignment()
            );
        } else if (event instanceof BlogPostApprovalAssignedEvent) {
            BlogPostApprovalAssignedEvent blogPostApprovalAssignedEvent = (BlogPostApprovalAssignedEvent) event;
            return buildActivity(
                    blogPostApprovalAssignedEvent.getAbstractPage(),
                    blogPostApprovalAssignedEvent.getState(),
                    blogPostApprovalAssignedEvent.getApprovalCheck(),
                    blogPostApprovalAssignedEvent.getApprovalCheck().getCurrentAssignment()
            );
        }
        return null;
    }

    /**
     * The activity is timestamped with the assignment's date in epoch milliseconds. The
     * assignment's comment is passed, together with the check's name and id, to the shared detail
     * builder.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, ApprovalCheck approvalCheck, Assignment assignment) throws WorkflowUserException {
        Actor actor = actorUtils.buildActor(assignment.getPerformer());
        ActionDetails details = buildApprovalsActionDetails(
                approvalCheck.getName(),
                approvalCheck.getId(),
                assignment.getComment());
        Actor assignedUser = actorUtils.buildActor(assignment.getAssignee());
        // Stores the assignee's actor id and also the built Actor itself, so the assigned user is
        // kept alongside the person who made the assignment.
        details.addDetail(ActionDetailType.APPROVAL_USER_ASSIGNED, assignedUser.getId(), null, assignedUser);
        // Reading the role name requires the assignment to be an ApprovalCheck.AssigneeHistory at
        // runtime; any other Assignment implementation throws ClassCastException here.
        details.addAll(buildRoleNameActionDetails(((ApprovalCheck.AssigneeHistory) assignment).getRolename()));
        details.addAll(buildStateActionDetails(state));

        // The same APPROVAL_ASSIGNED subtype is used for both page and blog-post events.
        Action action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_ASSIGNED), actor, details);
        return new Activity(buildTarget(abstractPage), assignment.getDate().getTime(), action);
    }

}
