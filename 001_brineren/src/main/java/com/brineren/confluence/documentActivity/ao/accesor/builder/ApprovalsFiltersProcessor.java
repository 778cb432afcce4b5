/*
 * Builds the WHERE part of an approval activity search by running each approval filter builder on
 * the criteria, dropping those that return null, and merging the rest through the base class's AND
 * logic.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.builder.approvals.ApprovalFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.approvals.ApprovalNameFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.approvals.ContentFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.approvals.SubTypesFilterBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class ApprovalsFiltersProcessor extends AbstractFilterProcessor {

    /**
     * This order sets the order of the clauses and their positional parameters in the merged
     * WHERE: content, then subtypes, then approval name.
     */
    private final List<ApprovalFilterBuilder> filterBuilders = Arrays
        .asList(
            new ContentFilterBuilder(),
            new SubTypesFilterBuilder(),
            new ApprovalNameFilterBuilder()
        );

    public Query addFiltersToQuery(Query query, ApprovalActivitySearchCriteria criteria) {
        List<Query> filters = filterBuilders
            .stream()
            .map(filterBuilder -> filterBuilder.build(criteria))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        return addFilters(query, filters);
    }
}
