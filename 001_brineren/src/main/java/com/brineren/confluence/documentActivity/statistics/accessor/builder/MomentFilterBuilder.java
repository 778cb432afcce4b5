/*
 * Turns an optional date range in the criteria into a where fragment on the unqualified MOMENT
 * column, or null when neither bound is set.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

public class MomentFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria){
        // Either bound alone is enough; both bounds are inclusive.
        if (!Objects.isNull(criteria) && (Objects.nonNull(criteria.getFromDate()) || Objects.nonNull(criteria.getToDate()))){
            List<Object> values = new ArrayList<>();
            String queryClause = "";
            if (Objects.nonNull(criteria.getFromDate())){
                queryClause += "MOMENT >= ?";
                values.add(criteria.getFromDate());
            }
            if (Objects.nonNull(criteria.getToDate())){
                // The AND is needed only when a from bound was already written; from plus to gives
                // "MOMENT >= ? AND MOMENT <= ?" with values [from, to].
                if (!queryClause.isEmpty()){
                    queryClause += " AND ";
                }
                queryClause += "MOMENT <= ?";
                values.add(criteria.getToDate());
            }
            return Query.select()
                    .where(queryClause, values.toArray());
        }
        return null;
    }
}
