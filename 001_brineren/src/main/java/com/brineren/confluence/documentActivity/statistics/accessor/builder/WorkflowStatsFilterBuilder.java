/*
 * Maps search criteria to one where fragment, or null when not applicable.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import net.java.ao.Query;

public interface WorkflowStatsFilterBuilder {
    Query build(WorkflowStatsSearchCriteria criteria);
}
