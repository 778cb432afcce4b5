/*
 * Turns one approver's decision on a page version into a document-activity Activity for a workflow
 * approval. buildApprovalOrRejectionActivity is the only public method: it takes the moment from
 * the approver's date, calls private helpers for the target, performer, action type and comment
 * details, then joins them into an Action and an Activity. PageManager is used only to resolve the
 * approved page version, and ActorUtils only to build the performer.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import org.apache.commons.lang3.StringUtils;

public class ApprovalsMapper {

    private final ActorUtils actorUtils;

    private final PageManager pageManager;

    public ApprovalsMapper(PageManager pageManager, ActorUtils actorUtils) {
        this.pageManager = pageManager;
        this.actorUtils = actorUtils;
    }

    /**
     * The moment is the approver's date in epoch milliseconds, as returned by Date.getTime.
     */
    public Activity buildApprovalOrRejectionActivity(PageState pageState, ApprovalCheck approvalCheck, Approver approver) {
        long moment = approver.getDate().getTime();
        Target target = mapContent(pageState, approvalCheck);
        Actor actor = mapPerformer(approver);
        ActionType actionType = mapAction(approver);
        Action action = mapApprovalOrRejection(actionType, actor, approver);

        return new Activity(target, moment, action);
    }

    private Actor mapPerformer(Approver approver) {
        return actorUtils.buildActor(approver.getUserName(), true);
    }

    private Target mapContent(PageState pageState, ApprovalCheck approvalCheck) {
        Target target = new Target();
        AbstractPage page = pageState.getPage();

        // The target id is the id of the page version named by the approval check, looked up
        // through PageManager, so it need not be the current page's id; the space id still comes
        // from the current page.
        ContentEntityObject content = pageManager.getOtherVersion(page, approvalCheck.getVersion());

        target.setTargetId(content.getId());
        target.setTargetVersion(approvalCheck.getVersion());
        target.setSpaceId(page.getSpace().getId());
        return target;
    }

    private ActionType mapAction(Approver approver) {
        ActionType actionType = new ActionType();
        // The type is APPROVAL in both branches; only the subtype records whether the approver
        // approved or rejected.
        if (approver.isApproved()) {
            actionType.setType(ActionType.Type.APPROVAL);
            actionType.setSubtype(ActionType.Subtype.APPROVAL_APPROVED);
        }
        else {
            actionType.setType(ActionType.Type.APPROVAL);
            actionType.setSubtype(ActionType.Subtype.APPROVAL_REJECTED);
        }
        return actionType;
    }

    private Action mapApprovalOrRejection(ActionType actionType, Actor actor, Approver approver) {
        Action action = new Action();
        action.setActionType(actionType);
        action.setActor(actor);
        action.setActionDetails(mapActionDetails(approver));
        return action;
    }

    private ActionDetails mapActionDetails(Approver approver) {
        ActionDetails actionDetails = new ActionDetails();
        // StringUtils.isEmpty is true for null and "", so an approval without a comment gives an
        // ActionDetails with no detail added.
        if (!StringUtils.isEmpty(approver.getComment())) {
            actionDetails.addDetail(ActionDetailType.APPROVAL_COMMENT, approver.getComment());
        }
        return actionDetails;
    }
}
