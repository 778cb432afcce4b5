/*
 * State statistics query that adds no fields to StatsFilter's space keys, state name and from/to
 * dates.
 */
package com.brineren.workflow.model.statistics;

import io.swagger.annotations.ApiModel;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@ApiModel(description = "Query object to search for state stats")
public class StateStatsFilter extends StatsFilter {

}
