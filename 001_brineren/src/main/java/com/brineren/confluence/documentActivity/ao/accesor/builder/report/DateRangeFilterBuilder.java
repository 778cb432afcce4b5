/*
 * Adds an inclusive MOMENT range from the filter's from and to dates, with either bound optional.
 * Filters must be non-null, since both getQuery and shouldApply read them directly.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

public class DateRangeFilterBuilder implements FilterBuilder{

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        return getQuery(query, false);
    }

    @Override
    public Query build(InternalDocumentActivityQuery query, boolean aliasRequired) {
        return getQuery(query, aliasRequired);
    }

    private Query getQuery(InternalDocumentActivityQuery query, boolean aliasRequired){
        StringBuilder dateRangeWhere = new StringBuilder();
        List<Object> dateRangeParams = new ArrayList<>();

        InternalDocumentActivityQueryFilter filters = query.getFilters();
        if (filters.getFromDate() != null) {
            // With the alias the column becomes activity.MOMENT.
            dateRangeWhere.append(aliasRequired ? "activity." : "").append("MOMENT").append(" >= ? ");
            dateRangeParams.add(filters.getFromDate());
        }

        if (filters.getToDate() != null) {
            // AND is written only when the from bound was added, so both dates give MOMENT >= ?
            // AND MOMENT <= ? while only a to date gives MOMENT <= ? alone.
            if (!dateRangeParams.isEmpty()){
                dateRangeWhere.append("AND ");
            }

            dateRangeWhere.append(aliasRequired ? "activity." : "").append("MOMENT").append(" <= ? ");
            dateRangeParams.add(filters.getToDate());
        }

        // Null when neither date is set; parameters follow the clause order, from date then to
        // date.
        return dateRangeParams.isEmpty() ? null : Query.select()
                .where(dateRangeWhere.toString(), dateRangeParams.toArray());
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        return filters.getFromDate() != null || filters.getToDate() != null;
    }
}
