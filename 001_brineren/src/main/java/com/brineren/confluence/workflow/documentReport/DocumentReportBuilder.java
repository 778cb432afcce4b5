package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

/**
 * Turns a page of CQL search results (with their workflow content properties expanded) into a document report.
 */
public interface DocumentReportBuilder {
    DocumentReport build(SearchPageResponse<SearchResult> searchResults);
}
