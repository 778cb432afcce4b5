/*
 * Turns a state name in the criteria into a single STATE_NAME equality fragment, or null when no
 * name is set.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

public class StateFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        if (!Objects.isNull(criteria) && criteria.getStateName() != null){
            List<Object> values = new ArrayList<>();
            String queryClause = "";
            if (criteria.getStateName() != null){
                queryClause += "STATE_NAME= ?";
                values.add(criteria.getStateName());
            }

            // The fragment holds one condition and one value.
            return Query.select().where(queryClause, values.toArray());
        }

        return null;
    }
}
