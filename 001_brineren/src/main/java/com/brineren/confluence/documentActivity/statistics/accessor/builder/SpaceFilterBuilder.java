/*
 * Turns the criteria's space ids into a where fragment on SPACE_ID, or null when the list is null
 * or empty.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class SpaceFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        if (!Objects.isNull(criteria) && criteria.getSpaceIds() != null && !criteria.getSpaceIds().isEmpty()){
            String queryClause = "";
            List<Long> spaceIds = criteria.getSpaceIds();
            // One id gives "SPACE_ID= ?"; three ids give "SPACE_ID IN (?,?,?)".
            if (spaceIds.size() == 1){
                queryClause += "SPACE_ID= ?";
            }else {
                String placeHolders = spaceIds.stream().map(s -> "?").collect(Collectors.joining(","));
                queryClause += "SPACE_ID IN (" + placeHolders + ")";
            }
            // The ids are passed in list order, one for each placeholder.
            return Query.select().where(queryClause, spaceIds.toArray());
        }

        return null;
    }
}
