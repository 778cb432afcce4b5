/*
 * Shared statistics query criteria with Lombok accessors and a builder that subclasses extend.
 */
package com.brineren.workflow.model.statistics;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@Getter
@Setter
@ApiModel(description = "Query object to search for stats")
public class StatsFilter {
  private List<String> spaceKeys;
  private String stateName;
  /**
   * Boxed Long, so either date bound can be left null when unset.
   */
  private Long fromDate;
  private Long toDate;
}
