/*
 * Shared by the set-operator handlers: turns a list of CQL values into one search query made of
 * one query per value.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CQLHandler {
    public static <T> SearchQuery joinSingleValueQueries(Iterable<T> values, Function<T, ? extends SearchQuery> searchQueryProducer) {
        // Values go into a HashSet first, so each distinct value produces one query. The resulting
        // query set is passed to orIfNecessary to be combined.
        final Set<T> valueSet = new HashSet<>();
        values.forEach(valueSet::add);
        final Set<? extends SearchQuery> queries = valueSet.stream()
            .map(searchQueryProducer)
            .collect(Collectors.toSet());
        return V2FieldHandlerHelper.orIfNecessary(queries);
    }
}
