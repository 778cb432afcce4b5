package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

/**
 * Builds content searches the way Confluence 9 takes them: query, sort and the page of results,
 * without the search filter argument older versions had.
 */
public final class WorkflowsSearchConfluence9CompatibilityBuilder {

    private WorkflowsSearchConfluence9CompatibilityBuilder() {
    }

    /**
     * A content search for the query, in the sort's order (relevance when null), giving at most
     * limit results from startOffset (0-based) on.
     */
    public static ISearch getContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        return new ContentSearch(query, sort, Math.max(0, startOffset), limit);
    }
}
