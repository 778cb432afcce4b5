// Stand-in for Confluence's v2 content search: a search of content (pages, blog posts, ...) with a sort and a page
// of results (start offset, limit).
package com.atlassian.confluence.search.v2;

public class ContentSearch implements ISearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    @Override
    public SearchQuery getQuery() {
        return query;
    }

    @Override
    public SearchSort getSort() {
        return sort;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
