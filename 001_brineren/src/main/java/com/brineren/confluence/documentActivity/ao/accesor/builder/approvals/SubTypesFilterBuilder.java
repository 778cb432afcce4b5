/*
 * Restricts approval activity to a set of action subtypes with an IN list on
 * activity.ACTION_SUBTYPE; null criteria or a null or empty list give null.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.approvals;

import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class SubTypesFilterBuilder implements ApprovalFilterBuilder {

    @Override
    public Query build(ApprovalActivitySearchCriteria query) {

        if (Objects.isNull(query)) {
            return null;
        }
        List<String> subtypes = query.getActionSubType();

        if (Objects.isNull(subtypes) || subtypes.isEmpty()) {
            return null;
        }

        // One ? per subtype, so three subtypes give IN (?,?,?), bound to the list in order.
        String placeHolder = subtypes.stream()
            .map(s -> "?")
            .collect(Collectors.joining(","));

        return Query.select().where(" (activity." + "ACTION_SUBTYPE" + " IN " + "(" + placeHolder + ") " + ") ", subtypes.toArray());
    }
}
