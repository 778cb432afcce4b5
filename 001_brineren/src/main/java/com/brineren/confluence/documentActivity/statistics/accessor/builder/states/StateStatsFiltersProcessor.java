/*
 * Builds the filters for state statistics queries. Four builders (moment, space, state and stat
 * type) each map the search criteria to a Query fragment or null. The non-null fragments are
 * passed, in list order, to the inherited addFilters with the base query.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder.states;

import com.brineren.confluence.documentActivity.ao.accesor.builder.AbstractFilterProcessor;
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

public class StateStatsFiltersProcessor extends AbstractFilterProcessor {

  /**
   * This is the subset shared with the approval processor; adding a builder here changes only the
   * state statistics queries.
   */
  private final List<WorkflowStatsFilterBuilder> filterBuilders = Arrays.asList(
    new MomentFilterBuilder(),
    new SpaceFilterBuilder(),
    new StateFilterBuilder(),
    new StatTypeFilterBuilder()
  );

  public Query addFiltersToQuery(Query query, WorkflowStatsSearchCriteria criteria) {
    // The null results are filtered out, so if every builder returns null, addFilters receives an
    // empty list.
    List<Query> filters = filterBuilders.stream()
      .map(filterBuilder -> filterBuilder.build(criteria))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    return addFilters(query, filters);
  }
}
