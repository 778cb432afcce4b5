package com.brineren.workflow.model;

import java.util.List;

public interface ApprovalAction extends ApprovableAction, Assignable, Selectable
{
    /**
     * Unlike getMostRecentApprovalsOnly, this may include approvals from earlier assignments that
     * were later superseded.
     */
    List<Approval> getApprovals();

    /**
     * In the event of multiple assignments, only return the most recent.
     * This is to deal with the case where an assignment is made, another
     * assignment is made, then one assignment is sent back for edits etc.
     * before being reassigned
     *
     * @return The most recent activations or assignment, without any earlier.
     */
    List<Approval> getMostRecentApprovalsOnly();

    /**
     * Narrows the wildcard return type of Assignable to the concrete AssignedApprover list.
     */
    @Override
    List<AssignedApprover> getAssignments();

    List<AssignedApprover> getPendingAssignments();

    List<AssignedApprover> getCompletedAssignments();

    String getAssignerUserName(String displayUserName);

    /**
     * @return The approver's selection hint
     */
    String getHint();

    /**
     * @return A comma-separated list of approver(s) limited to all or to those on the picker filter
     */
    String getFilterUsers();

    /**
     * @return A comma-separated list of user and/or group(s) limited to all or to those on the picker filter
     */
    String getFilterGroups();

    /**
     * @return A comma-separated list of user and/or group that excluded from the picker
     */
    String getFilterExcludedUsers();

    /**
     * @return The minimum number of approvers, at least one, even if none selected
     */
    int getMinimumApprovers();

    /**
     * @return The approve label
     */
    String getApproveLabel();

    /**
     * @return The reject label
     */
    String getRejectLabel();

    /**
     * @return Whether any users are assigned via roles
     */
    default boolean isRolesEnabled() {
        // Defaults to false, so implementations without role support need not override it.
        return false;
    }
}
