/*
 * Turns the action type, action subtype and detail type in the criteria into one AND-joined where
 * fragment. It returns null when none of the three is set.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

public class StatTypeFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        // Any single field set is enough to produce a fragment.
        if (!Objects.isNull(criteria) && (criteria.getActionType() != null || criteria.getActionSubType() != null || criteria.getDetailType() != null)) {
            List<Object> values = new ArrayList<>();
            String queryClause = "";
            if (criteria.getActionType() != null){
                queryClause += "ACTION_TYPE= ?";
                values.add(criteria.getActionType());
            }
            if (criteria.getActionSubType() != null){
                // Conditions keep the fixed order action type, subtype, detail type, and values
                // are added in the same order; subtype and detail type alone give "ACTION_SUBTYPE=
                // ? AND TYPE= ?".
                if (!queryClause.isEmpty()){
                    queryClause += " AND ";
                }

                queryClause += "ACTION_SUBTYPE= ?";
                values.add(criteria.getActionSubType());
            }

            if (criteria.getDetailType() != null){
                if (!queryClause.isEmpty()){
                    queryClause += " AND ";
                }

                queryClause += "TYPE= ?";
                values.add(criteria.getDetailType());
            }
            return Query.select().where(queryClause, values.toArray());
        }

        return null;
    }
}
