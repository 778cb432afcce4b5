/*
 * Extends the approval view with assignment data taken from an ApprovalAction: user and group
 * filters, labels, a hint and message, the minimum number of approvers and a list of Approver
 * entries. The constructor allows direct approve or reject only when the action has no assignments
 * yet. It turns on assignment when the action's selector is not fixed. Approvers are appended
 * afterwards through addApprover.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.workflow.model.ApprovalAction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "approval")
@XmlAccessorType(XmlAccessType.FIELD)
public class Approval extends AbstractApproval {

    /**
     * Package-visible; only the constructor sets it, when the selector is not fixed.
     */
    boolean canAssign;
    private String hint;
    private String message;
    private List<Approver> approvers;
    private String filterGroups, filterUsers, filterExcludedUsers;
    /**
     * Stays null unless more than one approver is needed or the selector allows a single approver
     * only.
     */
    private Integer minimumRequiredApprovers;

    private boolean isOneApproverOnly = false;

    private String approveLabel;
    private String rejectLabel;
    boolean rolesEnabled;

    public Approval() {
    }

    public Approval(ApprovalAction approvalAction) {
        // Any existing assignment removes the direct approve and reject rights, so those actions
        // are then absent.
        super(approvalAction.getName(), approvalAction.isApproved(), approvalAction.isRejected(),
                approvalAction.getAssignments().size() == 0 && approvalAction.canApprove(),
                approvalAction.getAssignments().size() == 0 && approvalAction.canReject(),
                approvalAction.getSignatureType());

        filterUsers = approvalAction.getFilterUsers();
        filterGroups = approvalAction.getFilterGroups();
        filterExcludedUsers = approvalAction.getFilterExcludedUsers();
        approveLabel = approvalAction.getApproveLabel();
        rejectLabel = approvalAction.getRejectLabel();
        approvers = new ArrayList<>();
        hint = approvalAction.getHint();
        // A minimum of 0 or 1 leaves the field null; a minimum of 3 stores 3.
        if (approvalAction.getMinimumApprovers() > 1) {
            minimumRequiredApprovers = approvalAction.getMinimumApprovers();
        }
        if (approvalAction.getSelector() != null) {
            if (!approvalAction.getSelector().isFixed()) {
                canAssign = true;
                int minimumApprovers = approvalAction.getSelector().getMinAssignees();
                if (minimumApprovers > 1) {
                    // The hint becomes the message only while assignments fall short; with a
                    // minimum of 3 and one assignment, message equals hint.
                    if (approvalAction.getAssignments().size() < minimumApprovers)
                        message = hint;
                }
            }
            // Overrides any minimum set above with 1.
            if (approvalAction.getSelector().isOneApproverOnly()) {
                isOneApproverOnly = true;
                minimumRequiredApprovers = 1;
            }
        }
        if (canAssign) {
            // Appended after the base actions, so ASSIGN is the default only when neither approve
            // nor reject was added.
            this.addAction(ValidActions.ASSIGN);
            // rolesEnabled is copied only for assignable DecoratedApprovalCheck actions; otherwise
            // it stays false.
            if (approvalAction instanceof DecoratedApprovalCheck) {
                this.rolesEnabled = approvalAction.isRolesEnabled();
            }
        }


    }

    public boolean isCanAssign() {
        return canAssign;
    }

    public boolean isRolesEnabled() {
        return this.rolesEnabled;
    }

    public void addApprover(Approver approver) {
        approvers.add(approver);
    }

    public List<Approver> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<Approver> approvers) {
        this.approvers = approvers;
    }

    public String getHint() {
        return hint;
    }

    public String getMessage() {
        return message;
    }

    public String getFilterGroups() {
        return filterGroups;
    }

    public String getFilterUsers() {
        return filterUsers;
    }

    public String getFilterExcludedUsers() {
        return filterExcludedUsers;
    }

    public Integer getMinimumRequiredApprovers() {
        return minimumRequiredApprovers;
    }

    public String getApproveLabel() {
        return approveLabel;
    }

    public String getRejectLabel() {
        return rejectLabel;
    }

    public boolean isOneApproverOnly() {
        return isOneApproverOnly;
    }

    /**
     * Replaces the user and group filters with the expanded values, overwriting what the
     * constructor copied.
     */
    public void setExpandedGroupsMembers(String expandedGroupsMembers, String notExpandedGroups) {
        this.filterUsers = expandedGroupsMembers;
        this.filterGroups = notExpandedGroups;
    }
}
