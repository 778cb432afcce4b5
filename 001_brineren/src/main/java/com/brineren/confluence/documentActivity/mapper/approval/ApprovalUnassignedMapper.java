/*
 * Converts a DefaultApprovalUnassignedEvent into an Activity recording that a user was removed
 * from an approval check. map reads the page, the check, the page state and the check's current
 * assignment from the event. buildActivity, which ApprovalsMapper also calls for unassignment
 * history entries, uses the performer as the actor and records the removed user as a detail.
 * Unlike the assigned mapper, it adds no role-name detail.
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
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.model.Assignment;

public class ApprovalUnassignedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public ApprovalUnassignedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Any other event returns null.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) throws WorkflowUserException {
        if (confluenceEvent instanceof DefaultApprovalUnassignedEvent) {
            DefaultApprovalUnassignedEvent defaultApprovalUnassignedEvent = (DefaultApprovalUnassignedEvent) confluenceEvent;
            return buildActivity(
                    defaultApprovalUnassignedEvent.getAbstractPage(),
                    defaultApprovalUnassignedEvent.getApprovalCheck(),
                    defaultApprovalUnassignedEvent.getPageState(),
                    defaultApprovalUnassignedEvent.getApprovalCheck().getCurrentAssignment()
            );
        }
        return null;
    }

    /**
     * The parameters take the check before the state, the reverse of
     * ApprovalAssignedMapper.buildActivity. The timestamp is the unassignment's date in epoch
     * milliseconds.
     */
    protected Activity buildActivity(
            AbstractPage abstractPage,
            ApprovalCheck approvalCheck,
            PageState state,
            Assignment unassignment) throws WorkflowUserException {
        // The performer, who removed the assignment, becomes the activity's actor.
        Actor actor = actorUtils.buildActor(unassignment.getPerformer());
        ActionDetails details = buildApprovalsActionDetails(
                approvalCheck.getName(),
                approvalCheck.getId(),
                unassignment.getComment());
        Actor user = actorUtils.buildActor(unassignment.getAssignee());
        // The unassigned user's actor id is stored together with the Actor object itself,
        // mirroring the assigned mapper's APPROVAL_USER_ASSIGNED entry.
        details.addDetail(ActionDetailType.APPROVAL_USER_UNASSIGNED, user.getId(), null, user);
        details.addAll(buildStateActionDetails(state));

        Action action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_UNASSIGNED), actor, details);
        return new Activity(buildTarget(abstractPage), unassignment.getDate().getTime(), action);
    }

}
