/*
 * Holds the search parameters that the filter builders read. Lombok generates the getters, the
 * setters and a builder that can copy an existing instance through toBuilder().
 */
package com.brineren.confluence.documentActivity.statistics.accessor.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@Setter
public class WorkflowStatsSearchCriteria {
  private String actionType;
  private String actionSubType;
  private String stateName;
  private List<Long> spaceIds;
  /**
   * The date bounds are boxed, so either may be null; the validator skips its ordering check in
   * that case.
   */
  private Long fromDate;
  private Long toDate;
  private String detailType;
  private String approvalName;
  private String assignee;
}
