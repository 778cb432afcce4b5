// Stand-in for Confluence's v2 search query: a query the search manager runs.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
