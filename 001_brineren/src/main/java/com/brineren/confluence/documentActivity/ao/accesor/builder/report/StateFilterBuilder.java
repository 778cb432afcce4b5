/*
 * Limits report activity to the requested state names with an IN list on STATE_NAME, prefixed with
 * activity. when an alias is required; the names are bound as parameters in list order.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class StateFilterBuilder implements FilterBuilder{
    @Override
    public Query build(InternalDocumentActivityQuery query) {
        return getQuery(query, false);
    }

    @Override
    public Query build(InternalDocumentActivityQuery query, boolean aliasRequired) {
        return getQuery(query, aliasRequired);
    }

    private Query getQuery(InternalDocumentActivityQuery query, boolean aliasRequired){
        InternalDocumentActivityQueryFilter filters = query.getFilters();

        // Null filters or a null or empty state list give null, so no state condition is added.
        if (Objects.isNull(filters)){
            return null;
        }

        List<String> states = filters.getStateNames();

        if (Objects.isNull(states) || states.isEmpty()) {
            return null;
        }

        // One ? per name, so two states give STATE_NAME IN (?,?) with both names bound in list
        // order.
        String placeHolder = states.stream().map(s -> "?").collect(Collectors.joining(","));
        String clause = (aliasRequired ? "activity." : "").concat("STATE_NAME").concat(" IN (").concat(placeHolder).concat(")");

        return Query.select().where(
                clause,
                states.toArray()
        );
    }

    /**
     * Uses the same null and empty checks as getQuery, so build is only reached when it will
     * return a clause.
     */
    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        if (Objects.isNull(filters)){
            return false;
        }
        List<String> states = filters.getStateNames();
        return states != null && !states.isEmpty();
    }
}
