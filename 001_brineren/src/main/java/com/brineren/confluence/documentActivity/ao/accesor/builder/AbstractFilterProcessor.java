/*
 * Merges several single-filter AO queries into one query by joining their WHERE clauses with AND
 * and appending their parameters in the same order, so positional ? marks stay aligned.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

public abstract class AbstractFilterProcessor {

    protected Query addFilters(Query query, List<Query> filters) {
        List<String> whereClauses = new ArrayList<>();
        List<Object> values = new ArrayList<>();

        filters.forEach(queryFilter -> {
            whereClauses.add(queryFilter.getWhereClause());
            Collections.addAll(values, queryFilter.getWhereParams());
        });

        String whereClause = String.join(" AND ", whereClauses);

        // With no filters the joined clause is empty and the query is returned unchanged.
        if (!whereClause.isEmpty()) {
            query.where(whereClause, values.toArray());
        }

        return query;
    }
}
