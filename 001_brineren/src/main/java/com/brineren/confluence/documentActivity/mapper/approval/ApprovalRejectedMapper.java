/*
 * Converts an approval-reject event on a page or a blog post into an Activity, either one user's
 * rejection or the final rejected outcome of an approval check. map takes the check's last
 * approver and the partial flag from the event and calls buildActivity. ApprovalsMapper also calls
 * buildActivity directly for approvers who did not approve. For a final outcome it adds the
 * elapsed time, the required approvers, and separate JSON arrays of approvers and rejectors.
 * Signature, role and state entries are added in every case.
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
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ApprovalRejectedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public ApprovalRejectedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Any other event type maps to null.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageApprovalRejectEvent) {
            PageApprovalRejectEvent pageApprovalRejectEvent = (PageApprovalRejectEvent) event;
            return buildActivity(
                    pageApprovalRejectEvent.getAbstractPage(),
                    pageApprovalRejectEvent.getState(),
                    pageApprovalRejectEvent.getApprovalCheck(),
                    pageApprovalRejectEvent.getApprovalCheck().getLastApprover(),
                    pageApprovalRejectEvent.isPartial()
            );
        } else if (event instanceof BlogPostApprovalRejectEvent) {
            BlogPostApprovalRejectEvent blogPostApprovalRejectEvent = (BlogPostApprovalRejectEvent) event;
            return buildActivity(
                    blogPostApprovalRejectEvent.getAbstractPage(),
                    blogPostApprovalRejectEvent.getState(),
                    blogPostApprovalRejectEvent.getApprovalCheck(),
                    blogPostApprovalRejectEvent.getApprovalCheck().getLastApprover(),
                    blogPostApprovalRejectEvent.isPartial()
            );
        }
        return null;
    }

    /**
     * Unlike the approved mapper, the actor here is built from the approver's user name rather
     * than a performer, and no assignee time-to-approve detail is computed.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, ApprovalCheck approvalCheck, Approver approver, boolean isPartial) throws WorkflowUserException {
        Actor actor = actorUtils.buildActor(approver.getUserName());
        ActionDetails details = buildApprovalsActionDetails(approvalCheck.getName(), approvalCheck.getId(), approver.getComment());
        Action action;
        if (!isPartial) {
            // Milliseconds from the page state's date to the rejection, as a string; a state dated
            // 1000 and a rejection dated 2500 give "1500".
            details.addDetail(ActionDetailType.REJECTION_TIME_LAPSED, String.valueOf(approver.getDate().getTime() - state.getDate().getTime()));
            addRequiredApprovers(approvalCheck, details);
            addApproversAndRejectors(approvalCheck, details);
            action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_FULLY_REJECTED), actor, details);
        } else {
            action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_REJECTED), actor, details);
        }
        // These entries, like the role and state entries below, go into the details object after
        // it was passed to the Action constructor. A signature type other than NONE requires a
        // non-null e-signature.
        if (approver.getSignatureType() != SignatureType.NONE) {
            details.addDetail(ActionDetailType.APPROVAL_SIGNATURE_MODE, approver.getESignature().toString());
            details.addDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE, approver.getSignatureType().toString());
        }

        details.addAll(buildRoleNameActionDetails(approver.getRole()));
        details.addAll(buildStateActionDetails(state));
        // The activity time is the rejecting approver's date, not the state's date used above for
        // the elapsed time.
        return new Activity(buildTarget(abstractPage), approver.getDate().getTime(), action);
    }


    /**
     * Each required user name is turned into its actor id. The list is written as a JSON array
     * only when the check has at least one required approver.
     */
    private void addRequiredApprovers(ApprovalCheck approvalCheck, ActionDetails details) {
        if (approvalCheck.getRequiredApprovers() == null || approvalCheck.getRequiredApprovers().length == 0) {
            return;
        }
        List<String> requiredApproversUserkeys = new ArrayList<>();
        for (String username : approvalCheck.getRequiredApprovers()) {
            requiredApproversUserkeys.add(actorUtils.buildActor(username).getId());
        }
        details.addDetail(ActionDetailType.APPROVAL_REQUIRED_APPROVERS, new Gson().toJson(requiredApproversUserkeys.toArray()));
    }


    /**
     * Splits every approver by its approved flag into two lists of actor ids; if A approved and B
     * did not, the approvers entry is ["idA"] and the rejectors entry is ["idB"]. An empty list
     * adds no entry, so a check with no approved users gets no APPROVAL_APPROVERS detail, unlike
     * the "[]" the approved mapper writes.
     */
    private void addApproversAndRejectors(ApprovalCheck approvalCheck, ActionDetails details) {
        if (approvalCheck.getApprovers() == null || approvalCheck.getApprovers().length == 0) {
            return;
        }
        List<String> approversUserkeys = new ArrayList<>();
        List<String> rejectorsUserkeys = new ArrayList<>();
        for (Approver approverUser : approvalCheck.getApprovers()) {
            if (approverUser.isApproved()) {
                approversUserkeys.add(actorUtils.buildActor(approverUser.getUserName()).getId());
            } else {
                rejectorsUserkeys.add(actorUtils.buildActor(approverUser.getUserName()).getId());
            }
        }
        if (!rejectorsUserkeys.isEmpty()) {
            details.addDetail(ActionDetailType.APPROVAL_REJECTORS, new Gson().toJson(rejectorsUserkeys.toArray()));
        }
        if (!approversUserkeys.isEmpty()) {
            details.addDetail(ActionDetailType.APPROVAL_APPROVERS, new Gson().toJson(approversUserkeys.toArray()));
        }
    }
}
