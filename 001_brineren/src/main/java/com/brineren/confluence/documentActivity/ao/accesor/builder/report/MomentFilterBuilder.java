/*
 * Adds a cursor condition on MOMENT from the query's next activity timestamp, so results continue
 * from that point in the current sort direction.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.workflow.model.document.activity.SortingOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

public class MomentFilterBuilder implements FilterBuilder{

    @Override
    public Query build(InternalDocumentActivityQuery query) {
        return getQuery(query, false);
    }

    @Override
    public Query build(InternalDocumentActivityQuery query, boolean aliasRequired) {
        return getQuery(query, aliasRequired);
    }

    private Query getQuery(InternalDocumentActivityQuery query, boolean aliasRequired){
        // Without a timestamp no cursor condition is added.
        if (Objects.isNull(query.getNextActivityTimestamp())){
            return null;
        }

        List<Object> values = new ArrayList<>();
        String clause = (aliasRequired ? "activity." : "").concat("MOMENT");

        // Descending order keeps moments at or before the timestamp, and any other order keeps
        // those at or after it; getOrder must be non-null here. Both comparisons are inclusive, so
        // a row at the timestamp itself matches.
        if (query.getOrder().equals(SortingOrder.desc)){
            clause = clause.concat(" <= ?");
        } else {
            clause = clause.concat(" >= ?");
        }

        values.add(query.getNextActivityTimestamp());


        return Query.select().where(
                clause,
                values.toArray()
        );
    }

    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        return query.getNextActivityTimestamp() != null;
    }
}
