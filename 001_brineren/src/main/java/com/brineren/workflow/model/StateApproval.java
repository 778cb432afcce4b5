package com.brineren.workflow.model;

import java.util.List;

/**
 * A per-step summary; assignees and pending approvers are user-name strings, not user objects.
 */
public interface StateApproval
{
    /**
     * @return Name of the action
     */
    String getName();

    /**
     * @return Approvers at this approval step, or empty
     */
    List<String> getAssignees();

    /**
     * @return Approvers still pending at this step
     */
    List<String> getPendingApprovers();

    /**
     * @return Actual approvals and rejections at this step, or empty
     */
    List<Approval> getApprovals();
}
