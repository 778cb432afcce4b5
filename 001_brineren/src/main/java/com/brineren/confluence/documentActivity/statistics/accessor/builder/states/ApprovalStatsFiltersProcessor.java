/*
 * Builds the filters for approval statistics queries. Each of six builders turns the shared
 * WorkflowStatsSearchCriteria into a Query fragment or null. The null results are dropped, and the
 * remaining fragments go, in builder-list order, to the inherited addFilters together with the
 * base query.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder.states;

import com.brineren.confluence.documentActivity.ao.accesor.builder.AbstractFilterProcessor;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.ApprovalNameFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.AssigneeFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.MomentFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.SpaceFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.StatTypeFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.StateFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.WorkflowStatsFilterBuilder;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class ApprovalStatsFiltersProcessor extends AbstractFilterProcessor {

  /**
   * These are the same four builders as the state statistics processor, followed by the approval
   * name and assignee builders; the list order fixes the order of the fragments passed on, and
   * Arrays.asList gives a fixed-size list.
   */
  private final List<WorkflowStatsFilterBuilder> filterBuilders = Arrays.asList(
    new MomentFilterBuilder(),
    new SpaceFilterBuilder(),
    new StateFilterBuilder(),
    new StatTypeFilterBuilder(),
    new ApprovalNameFilterBuilder(),
    new AssigneeFilterBuilder()
  );

  public Query addFiltersToQuery(Query query, WorkflowStatsSearchCriteria criteria) {
    // Every builder is called once per request with the same criteria; a builder that returns null
    // contributes nothing rather than a null entry.
    List<Query> filters = filterBuilders.stream()
      .map(filterBuilder -> filterBuilder.build(criteria))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    return addFilters(query, filters);
  }
}
