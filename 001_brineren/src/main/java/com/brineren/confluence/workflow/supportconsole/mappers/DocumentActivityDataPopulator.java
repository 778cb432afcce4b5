/*
 * Produces the document activity report of a single page as text. It builds a query whose filter
 * scope is the page id, fetches the matching activities from DocumentActivityService, and passes
 * them with the page to the CSV service with skipOtherVersion set to false. The resulting content
 * is wrapped in DocumentActivityData.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.DocumentActivityData;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.DocActivityCsvServiceImpl;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;

import org.springframework.stereotype.Component;

@Component("documentActivityDataPopulator")
public class DocumentActivityDataPopulator implements SupportConsoleReportDataPopulator<DocumentActivityData, AbstractPage> {
    private final DocActivityCsvServiceImpl docActivityCsvService;
    private final DocumentActivityService documentActivityService;

    public DocumentActivityDataPopulator(final DocActivityCsvServiceImpl docActivityCsvService, final DocumentActivityService documentActivityService) {
        this.docActivityCsvService = docActivityCsvService;
        this.documentActivityService = documentActivityService;
    }

    @Override
    public DocumentActivityData populateForTarget(final AbstractPage page) {
        final InternalDocumentActivityQuery query = new InternalDocumentActivityQuery();
        final InternalDocumentActivityQueryFilter filter = new InternalDocumentActivityQueryFilter();
        // The scope is the only filter set, so the query covers every activity of this page id and
        // no other page.
        filter.setScope(DocumentActivityQueryScope.createScopePage(page.getId()));
        query.setFilters(filter);
        final DocumentActivityResult result = documentActivityService.get(query);

        return DocumentActivityData.builder()
                .activityReport(docActivityCsvService.getPageActivityFileContent(result.getActivities(), page, PageActivityCsvConfig.builder().skipOtherVersion(false).build()))
                .build();
    }

    /**
     * Builds report options that sort descending and hide nothing: comments, tasks, edits and
     * states are all shown, and publish view is off.
     */
    private ActivityReportOptions getOptions() {
        final ActivityReportOptions options = new ActivityReportOptions();
        options.setAscending(false);
        options.setHideComments(false);
        options.setHideTasks(false);
        options.setHideEdits(false);
        options.setHideStates(false);
        options.setPublishView(false);

        return options;
    }
}
