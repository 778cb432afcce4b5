// Stand-in for Confluence's v2 search manager: runs a search and hands back the page of results asked for.
package com.atlassian.confluence.search.v2;

public interface SearchManager {
    SearchResults search(ISearch search);
}
