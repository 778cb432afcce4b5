/*
 * Builds the WHERE part of a document activity report query. Each report filter builder is first
 * asked whether it applies to the criteria, then asked to build its clause, and the base class
 * ANDs the non-null clauses. Whether columns get the activity. prefix depends on whether
 * participants are filtered. The users builder is also kept in its own field so needsDetailQuery
 * can reuse the same instance.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder;

import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.DateRangeFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.FilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.MomentFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.ScopeFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.StateFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.TypesFilterBuilder;
import com.brineren.confluence.documentActivity.ao.accesor.builder.report.UsersFilterBuilder;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class FiltersProcessor extends AbstractFilterProcessor{

    private final List<FilterBuilder> filterBuilders;
    /**
     * Kept separately and also placed last in filterBuilders, so the cast in needsDetailQuery
     * always succeeds.
     */
    private final FilterBuilder usersFilterBuilder = new UsersFilterBuilder();

    public FiltersProcessor(SpaceManager spaceManager) {
        filterBuilders = Arrays.asList(new StateFilterBuilder(),
                new ScopeFilterBuilder(spaceManager),
                new MomentFilterBuilder(),
                new DateRangeFilterBuilder(),
                new TypesFilterBuilder(),
                usersFilterBuilder
        );
    }


    public Query addFiltersToQuery(Query query, InternalDocumentActivityQuery criteria) {
        List<Query> filters = filterBuilders.stream()
                .filter(filterBuilder -> filterBuilder.shouldApply(criteria))
                .map(filterBuilder -> filterBuilder.build(criteria, isAliasRequired(criteria)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        return addFilters(query, filters);
    }

    /**
     * True only when the criteria, its filters and a non-empty participants list all exist; in
     * that case the builders qualify their columns with the activity. alias.
     */
    private boolean isAliasRequired(InternalDocumentActivityQuery criteria) {
        if(!Objects.isNull(criteria) && !Objects.isNull(criteria.getFilters())){
            List<String> participants = criteria.getFilters().getParticipants();
            return !Objects.isNull(participants) && !participants.isEmpty();
        }

        return false;

    }

    public boolean needsDetailQuery(InternalDocumentActivityQuery query) {

        return ((UsersFilterBuilder)usersFilterBuilder).shouldApplyToParticipants(query);

    }
}
