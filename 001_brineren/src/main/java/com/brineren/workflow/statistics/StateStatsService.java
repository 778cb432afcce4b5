package com.brineren.workflow.statistics;

import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.StateStatsFilter;

/**
 * Statistics Service api to get statistics about states
 */
public interface StateStatsService {
  /**
   * <p>Retrieve the maximum time (in MSec) of the longest running workflows for selected spaces within given duration</p>
   *
   * @param stateStatsFilter the StateStatsFilter
   *
   * @return Long, longest time in state in selected spaces
   * @throws WorkflowException in case of failure
   */
  public Long getMaximumTimeElapsedInState(StateStatsFilter stateStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the minimum time (in MSec) of the workflows that took the shortest time for selected spaces within given duration</p>
   *
   * @param stateStatsFilter the StateStatsFilter
   *
   * @return Long, shortest time in state in selected spaces
   * @throws WorkflowException in case of failure
   */
  public Long getMinimumTimeElapsedInState(StateStatsFilter stateStatsFilter) throws WorkflowException;

  /**
   * <p>Retrieve the average time that workflows for selected spaces have spent in state [stateName] within given duration</p>
   *
   * @param stateStatsFilter the StateStatsFilter
   *
   * @return Double, typical time in state in selected spaces
   * @throws WorkflowException in case of failure
   */
  public Double getAverageTimeElapsedInState(StateStatsFilter stateStatsFilter) throws WorkflowException;
}
