/*
 * Approval statistics query: the inherited StatsFilter criteria plus an approval name and an
 * assignee.
 */
package com.brineren.workflow.model.statistics;

import io.swagger.annotations.ApiModel;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * SuperBuilder lets one builder also set the inherited StatsFilter fields.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@Getter
@Setter
@ApiModel(description = "Query object to search for approval stats")
public class ApprovalStatsFilter extends StatsFilter {
  private String approvalName;
  private String assignee;
}
