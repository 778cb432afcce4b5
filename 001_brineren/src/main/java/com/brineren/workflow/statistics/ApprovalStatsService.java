package com.brineren.workflow.statistics;

import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;

/**
 * Statistics Service api to get statistics about approvals
 */
public interface ApprovalStatsService {

  /**
   * <p>Retrieve the maximum time in MSec within given duration for given assignee that particular approval for the current state</p>
   *
   * @param approvalStatsFilter the ApprovalStatsFilter
   *
   * @return Long, maximum time for approval
   * @throws WorkflowException in case of failure
   */
  public Long getMaximumTimeElapsedForApproval(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the minimum time in MSec within given duration for given assignee that particular approval for the current state</p>
   *
   * @param approvalStatsFilter the ApprovalStatsFilter
   *
   * @return Long, minimum time for approval
   * @throws WorkflowException in case of failure
   */
  public Long getMinimumTimeElapsedForApproval(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the average time in MSec within given duration for given assignee that particular approval for the current state</p>
   *
   * @param approvalStatsFilter the ApprovalStatsFilter
   *
   * @return Double, average time for approval
   * @throws WorkflowException in case of failure
   */
  public Double getAverageTimeElapsedForApproval(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the maximum amount of time in MSec
   * given duration the assignee has taken to approve this approval in this state</p>
   *
   * @param approvalStatsFilter the ApprovalStatsFilter
   *
   * @return Long, max time for approval for given assignee
   * @throws WorkflowException in case of failure
   */
  public Long getMaximumTimeAssigneeTookToApprove(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the minimum amount of time in MSec
   * given duration the assignee has taken to approve this approval in this state</p>
   *
   * @param approvalStatsFilter the ApprovalStatsFilter
   *
   * @return Long, min time for approval for given assignee
   * @throws WorkflowException in case of failure
   */
  public Long getMinimumTimeAssigneeTookToApprove(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the average amount of time in MSec
   * given duration the assignee has taken to approve this approval in this state</p>
   *
   * @param approvalStatsFilter the ApprovalStatsFilter
   *
   * @return Double, average time for approval for given assignee
   * @throws WorkflowException in case of failure
   */
  public Double getAverageTimeAssigneeTookToApprove(ApprovalStatsFilter approvalStatsFilter) throws WorkflowException;
}
