// Stand-in for Confluence's v2 search results: the page of results asked for and how many results there are in all.
package com.atlassian.confluence.search.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private final List<SearchResult> results;
    private final int unfilteredResultsCount;

    public SearchResults(List<SearchResult> results, int unfilteredResultsCount) {
        this.results = new ArrayList<>(results);
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    @Override
    public Iterator<SearchResult> iterator() {
        return results.iterator();
    }

    public int size() {
        return results.size();
    }

    /** the number of results of the whole search, over all pages */
    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
