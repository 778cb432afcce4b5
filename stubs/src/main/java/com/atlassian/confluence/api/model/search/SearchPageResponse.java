// Stand-in for Confluence's REST API page of search results: the results of the page asked for, the request, the
// number of results of the whole search and the CQL that ran.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SearchPageResponse<T> implements PageResponse<T> {
    private final List<T> results;
    private final PageRequest pageRequest;
    private final int totalSize;
    private final String cqlQuery;

    public SearchPageResponse(List<T> results, PageRequest pageRequest, int totalSize, String cqlQuery) {
        this.results = new ArrayList<>(results);
        this.pageRequest = pageRequest;
        this.totalSize = totalSize;
        this.cqlQuery = cqlQuery;
    }

    @Override
    public List<T> getResults() {
        return Collections.unmodifiableList(results);
    }

    @Override
    public boolean hasMore() {
        return pageRequest.getStart() + results.size() < totalSize;
    }

    @Override
    public Iterator<T> iterator() {
        return getResults().iterator();
    }

    public PageRequest getPageRequest() {
        return pageRequest;
    }

    public int size() {
        return results.size();
    }

    public int totalSize() {
        return totalSize;
    }

    public String getCqlQuery() {
        return cqlQuery;
    }

    @Override
    public String toString() {
        return "SearchPageResponse{cql=" + cqlQuery + ", " + results.size() + " of " + totalSize + "}";
    }
}
