/*
 * Gives the approvals report, which is the document report of a CQL search as built by the shared
 * search. No per-user data is added to the rows.
 */
package com.brineren.confluence.workflowreports.service;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.documentReport.DocumentReportBuilder;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DefaultApprovalsReportService implements ApprovalsReportService {

    private final DocumentReportSearch documentReportSearch;

    public DefaultApprovalsReportService(@ComponentImport CQLSearchService cqlSearchService,
                                         @Qualifier("documentReportBuilder") DocumentReportBuilder documentReportBuilder) {
        this.documentReportSearch = new DocumentReportSearch(cqlSearchService, documentReportBuilder);
    }

    @Override
    public DocumentReport generateDocumentReport(String cql, int start, int limit) {
        // Start and limit are passed through unchanged as the page of results to fetch.
        return documentReportSearch.search(cql, start, limit);
    }
}
