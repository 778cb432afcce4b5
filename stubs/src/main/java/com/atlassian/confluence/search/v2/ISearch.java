// Stand-in for Confluence's v2 search: a query with its sort and the page of results wanted.
package com.atlassian.confluence.search.v2;

public interface ISearch {
    SearchQuery getQuery();

    SearchSort getSort();

    int getStartOffset();

    int getLimit();
}
