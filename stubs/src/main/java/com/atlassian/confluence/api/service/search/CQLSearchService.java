// Stand-in for Confluence's CQL search service: runs a CQL query for the current user and returns the page of results
// asked for, each result's content with the expansions asked for (e.g. metadata.properties.KEY).
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;

public interface CQLSearchService {
    SearchPageResponse<SearchResult> search(String cql, SearchOptions searchOptions, PageRequest pageRequest, Expansion... expansions);

    PageResponse<Content> searchContent(String cql, PageRequest pageRequest, Expansion... expansions);
}
