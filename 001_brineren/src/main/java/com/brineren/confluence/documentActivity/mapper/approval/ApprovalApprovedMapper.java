/*
 * Converts an approval-approve event on a page or a blog post into an Activity. The Activity is
 * either one user's approval or the final full approval of an approval check. map only unpacks the
 * event, taking the approver from the check's last approver, and hands everything to
 * buildActivity, which ApprovalsMapper also calls directly. buildActivity gathers the common
 * details through getApprovalActivityDetails. For a full approval only, it also adds the elapsed
 * time and JSON arrays of required and actual approvers. User names become actor ids through the
 * ActorUtils passed to the parent class.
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
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ApprovalApprovedMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public ApprovalApprovedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Events of any other type yield null rather than an exception, so a caller has to handle a
     * null Activity.
     */
    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageApprovalApproveEvent) {
            PageApprovalApproveEvent pageApprovalApproveEvent = (PageApprovalApproveEvent) event;
            return buildActivity(pageApprovalApproveEvent.getAbstractPage(),
                    pageApprovalApproveEvent.getState(),
                    pageApprovalApproveEvent.getApprovalCheck(),
                    pageApprovalApproveEvent.getApprovalCheck().getLastApprover(),
                    pageApprovalApproveEvent.isPartial()
            );
        } else if (event instanceof BlogPostApprovalApproveEvent) {
            BlogPostApprovalApproveEvent blogPostApprovalApproveEvent = (BlogPostApprovalApproveEvent) event;
            return buildActivity(blogPostApprovalApproveEvent.getAbstractPage(),
                    blogPostApprovalApproveEvent.getState(),
                    blogPostApprovalApproveEvent.getApprovalCheck(),
                    blogPostApprovalApproveEvent.getApprovalCheck().getLastApprover(),
                    blogPostApprovalApproveEvent.isPartial()
            );
        }
        return null;
    }

    /**
     * The actor is built from the approver's performer, and the activity timestamp is the
     * approver's date in epoch milliseconds. When isPartial is false, the same details object gets
     * the extra full-approval entries before the Action is created.
     */
    protected Activity buildActivity(AbstractPage abstractPage, PageState state, ApprovalCheck approvalCheck, Approver approver, boolean isPartial) {
        Actor actor = actorUtils.buildActor(approver.getPerformer());
        ActionDetails details = getApprovalActivityDetails(state, approvalCheck, approver);
        Action action;
        if (!isPartial) {
            // Elapsed time from the page state's date to this approval, in milliseconds, as a
            // string; a state dated 1000 and an approval dated 4600 give "3600".
            details.addDetail(ActionDetailType.APPROVAL_TIME_LAPSED, String.valueOf(approver.getDate().getTime() - state.getDate().getTime()));
            addRequiredApprovers(approvalCheck, details);
            addApprovers(approvalCheck, details);
            action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_FULLY_APPROVED), actor, details);
        } else {
            action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_APPROVED), actor, details);
        }
        return new Activity(buildTarget(abstractPage), approver.getDate().getTime(), action);

    }

    /**
     * Starts from the shared name, id and comment details. It adds signature entries only when a
     * signature type other than NONE was used, and adds the role and state entries last.
     */
    private ActionDetails getApprovalActivityDetails(PageState state, ApprovalCheck approvalCheck, Approver approver) {
        ActionDetails details = buildApprovalsActionDetails(approvalCheck.getName(), approvalCheck.getId(), approver.getComment());
        if (approver.getSignatureType() != SignatureType.NONE) {
            // For any signature type other than NONE, the approver's e-signature must be non-null,
            // or the toString call throws.
            details.addDetail(ActionDetailType.APPROVAL_SIGNATURE_MODE, approver.getESignature().toString());
            details.addDetail(ActionDetailType.APPROVAL_SIGNATURE_TYPE, approver.getSignatureType().toString());
        }
        // When the approving user appears among the check's assignments, time to approve is
        // measured from the first matching assignment's date; an assignment dated 2000 and an
        // approval dated 5000 give "3000".
        if (!approvalCheck.getAssignments().isEmpty() && approvalCheck.getAssignments().stream().anyMatch((dueAssignment) -> dueAssignment.getAssignee().equals(approver.getUser()))) {
            details.addDetail(ActionDetailType.ASSIGNEE_TIME_TO_APPROVE, String.valueOf(approver.getDate().getTime() - approvalCheck.getAssignments().stream().filter((dueAssignment) -> dueAssignment.getAssignee().equals(approver.getUser())).findFirst().get().getDate().getTime()));
        }
        details.addAll(buildRoleNameActionDetails(approver.getRole()));
        details.addAll(buildStateActionDetails(state));
        return details;
    }

    /**
     * Resolves each required user name to its actor id and stores the ids as a JSON array, so two
     * names become ["id1","id2"]; a null or empty array adds no entry.
     */
    private void addRequiredApprovers(ApprovalCheck approvalCheck, ActionDetails details) {
        if (approvalCheck.getRequiredApprovers() != null && approvalCheck.getRequiredApprovers().length > 0) {
            List<String> requiredApproversUserkeys = new ArrayList<>();
            for (String username : approvalCheck.getRequiredApprovers()) {
                requiredApproversUserkeys.add(actorUtils.buildActor(username).getId());
            }
            details.addDetail(ActionDetailType.APPROVAL_REQUIRED_APPROVERS, new Gson().toJson(requiredApproversUserkeys.toArray()));
        }
    }

    /**
     * Only approvers flagged as approved are listed, but the entry is written whenever the
     * approvers array is non-empty, so a check with no approved entries stores "[]".
     */
    private void addApprovers(ApprovalCheck approvalCheck, ActionDetails details) {
        if (approvalCheck.getApprovers() != null && approvalCheck.getApprovers().length > 0) {
            List<String> approversUserkeys = new ArrayList<>();
            for (Approver approverUser : approvalCheck.getApprovers()) {
                if (approverUser.isApproved()) {
                    approversUserkeys.add(actorUtils.buildActor(approverUser.getUserName()).getId());
                }
            }
            details.addDetail(ActionDetailType.APPROVAL_APPROVERS, new Gson().toJson(approversUserkeys.toArray()));
        }
    }

}
