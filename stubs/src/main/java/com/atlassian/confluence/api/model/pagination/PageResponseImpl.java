// Stand-in for Confluence's REST API page response implementation: a list of results and whether more follow.
package com.atlassian.confluence.api.model.pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PageResponseImpl<T> implements PageResponse<T> {
    private final List<T> results;
    private final boolean hasMore;

    public PageResponseImpl(List<T> results, boolean hasMore) {
        this.results = results == null ? Collections.emptyList() : new ArrayList<>(results);
        this.hasMore = hasMore;
    }

    @Override
    public List<T> getResults() {
        return Collections.unmodifiableList(results);
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public Iterator<T> iterator() {
        return getResults().iterator();
    }

    @Override
    public String toString() {
        return "PageResponse{" + results.size() + " results, hasMore=" + hasMore + "}";
    }
}
