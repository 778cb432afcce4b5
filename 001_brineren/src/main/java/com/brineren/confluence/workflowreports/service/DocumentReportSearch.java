/*
 * Runs a report's CQL through the CQL search service for one page of results. Every search expands
 * the nine workflow and read-acknowledgement content properties. The document report builder then
 * turns the results into rows. The actions and approvals report services each build one of these,
 * which is where their searches meet.
 */
package com.brineren.confluence.workflowreports.service;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.documentReport.DocumentReportBuilder;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs a report's CQL, with the workflow content properties the document report reads expanded, and builds the
 * document report of the results.
 */
class DocumentReportSearch {

    /**
     * Joins the property keys into one comma-separated expansion, each key prefixed with
     * "metadata.properties.". For example, two keys A and B give
     * "metadata.properties.A,metadata.properties.B". The string is built once and parsed again on
     * every search.
     */
    static final String EXPAND = Stream.of(JsonContentPropertiesKeys.WORKFLOWS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVERS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_FINISHEDAPPROVERS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_LASTFINALVERSIONAPPROVERS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY,
                    JsonContentPropertiesKeys.READACK_CONTENT_PROPERTY_KEY)
            .map(key -> "metadata.properties." + key).collect(Collectors.joining(","));

    private final CQLSearchService cqlSearchService;
    private final DocumentReportBuilder documentReportBuilder;

    DocumentReportSearch(CQLSearchService cqlSearchService, DocumentReportBuilder documentReportBuilder) {
        this.cqlSearchService = cqlSearchService;
        this.documentReportBuilder = documentReportBuilder;
    }

    DocumentReport search(String cql, int start, int limit) {
        // Start is the offset of the first result and limit the page size, passed as the page
        // request. The search otherwise uses the default search options.
        return documentReportBuilder.build(cqlSearchService.search(cql, SearchOptions.buildDefault(), new SimplePageRequest(start, limit),
                CQLExpansionParser.parse(EXPAND)));
    }
}
