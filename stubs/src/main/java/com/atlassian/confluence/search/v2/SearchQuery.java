// Stand-in for Confluence's v2 search query: a query the search manager runs.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
    /** the kind of query; for a query a plugin defines, the name of the index field it looks in */
    String getKey();

    /** the query's values; for a query a plugin defines, the field values that match */
    default java.util.List<?> getParameters() {
        return java.util.Collections.emptyList();
    }
}
