// Stand-in for the CQL helper that carries the v2 search query a CQL clause became.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;

public class V2SearchQueryWrapper {
    private final SearchQuery searchQuery;

    public V2SearchQueryWrapper(SearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }
}
