/*
 * Limits report activity to a scope given either as page ids or as space keys. Page ids win when
 * both are present; space keys are resolved to space ids through SpaceManager. Both cases become
 * an IN list on PAGE_ID or SPACE_ID, prefixed with activity. when an alias is required.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.report;

import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class ScopeFilterBuilder implements FilterBuilder {

    private final SpaceManager spaceManager;

    public ScopeFilterBuilder(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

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
        if (Objects.isNull(filters) || Objects.isNull(filters.getScope())) {
            return null;
        }

        DocumentActivityQueryScope scope = filters.getScope();
        List<Object> values = new ArrayList<>();

        if (scope.getPageIds() != null && !scope.getPageIds().isEmpty()) {
            List<Long> pageIds = scope.getPageIds();
            return generateScopeFilterQuery(aliasRequired, values, pageIds, "PAGE_ID");
        } else if (scope.getSpaceKeys() != null && !scope.getSpaceKeys().isEmpty()) {
            List<Long> spaceIds = new ArrayList<>();
            // Keys for which getSpace returns null are dropped, so only resolvable spaces
            // contribute ids.
            scope.getSpaceKeys().stream().map(spaceManager::getSpace).filter(Objects::nonNull)
                    .forEach(space -> spaceIds.add(space.getId()));
            // When no key resolves, the always-false 1 = 0 returns no rows; returning null instead
            // would drop the filter and widen the result to every space.
            if (spaceIds.isEmpty()) {
                return Query.select().where("1 = 0");
            }
            return generateScopeFilterQuery(aliasRequired, values, spaceIds, "SPACE_ID");
        }

        // Reached when the scope has neither a non-empty page list nor a non-empty space list.
        return null;

    }

    /**
     * Writes one ? per id and then appends the ids to values, so ids [10, 20] on PAGE_ID give
     * PAGE_ID IN (?,?) with parameters 10 and 20; values arrives empty from getQuery.
     */
    private Query generateScopeFilterQuery(boolean aliasRequired, List<Object> values, List<Long> scopeIds, String queryField) {
        String placeHolder = scopeIds.stream().map(pageid -> "?").collect(Collectors.joining(","));
        String clause = (aliasRequired ? "activity." : "").concat(queryField).concat(" IN ").concat("(").concat(placeHolder).concat(")");
        values.addAll(scopeIds);
        return Query.select()
                .where(clause, values.toArray());
    }


    /**
     * Mirrors getQuery's conditions, so the processor only calls build when a non-empty page or
     * space list exists.
     */
    @Override
    public boolean shouldApply(InternalDocumentActivityQuery query) {
        InternalDocumentActivityQueryFilter filters = query.getFilters();
        return filters != null &&
                filters.getScope() != null && (
                (filters.getScope().getPageIds() != null && !filters.getScope().getPageIds().isEmpty()) ||
                (filters.getScope().getSpaceKeys() != null && !filters.getScope().getSpaceKeys().isEmpty()));
    }
}
