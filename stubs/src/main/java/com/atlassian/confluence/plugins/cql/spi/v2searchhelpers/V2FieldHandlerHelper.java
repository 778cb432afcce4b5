// Stand-in for the CQL helpers of field handlers that build v2 search queries: wrapping a clause's query (negated for
// != and not in) and joining several queries with OR.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.querylang.fields.expressiondata.ExpressionData;

import java.util.Collections;
import java.util.Set;

public final class V2FieldHandlerHelper {
    private V2FieldHandlerHelper() {
    }

    /**
     * The query of the clause: the query itself, or content not matching it for a negating operator.
     */
    public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, ExpressionData expressionData) {
        if (expressionData.isNegated()) {
            return new V2SearchQueryWrapper(new BooleanQuery(null, null, Collections.singleton(query)));
        }
        return new V2SearchQueryWrapper(query);
    }

    /**
     * The single query, or content matching any of several.
     */
    public static SearchQuery orIfNecessary(Set<? extends SearchQuery> queries) {
        if (queries.size() == 1) {
            return queries.iterator().next();
        }
        return new BooleanQuery(null, queries, null);
    }
}
