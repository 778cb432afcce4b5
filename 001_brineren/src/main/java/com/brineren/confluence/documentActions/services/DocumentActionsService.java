/*
 * Declares the two steps the document actions endpoint runs in order: build a SearchQuery from
 * request parameters, then convert the CQL hits into a DocumentActionsSearchResult.
 */
package com.brineren.confluence.documentActions.services;

import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.brineren.confluence.documentActions.services.model.DocumentActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.SearchQuery;

public interface DocumentActionsService {
    SearchQuery buildSearchQuery(int start, int limit, String sortingFields, String sortingOrder, String type);

    /**
     * Expects the hits produced by running the CQL of a query from buildSearchQuery.
     */
    DocumentActionsSearchResult buildDocumentActionsSearchResultFrom(SearchPageResponse<SearchResult> searchResults);
}
