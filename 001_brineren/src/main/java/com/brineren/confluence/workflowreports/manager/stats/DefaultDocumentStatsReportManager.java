/*
 * Builds a CQL query from the report options, pages through every search result in batches, loads
 * each page, and counts pages by their latest state and by their first workflow that has states.
 * The counts come back largest first, together with the number of pages loaded. createReport is
 * the only public entry point, and nothing is kept between calls except the injected services.
 */
package com.brineren.confluence.workflowreports.manager.stats;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReport;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;
import com.brineren.confluence.workflowreports.search.WorkflowFieldsExtractor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Finds the pages through a CQL search of the workflow fields and counts them by their current state and workflow.
 */
@Component
public class DefaultDocumentStatsReportManager implements DocumentStatsReportManager {

    /**
     * Page size of each search request; the start offset moves forward by this amount after every
     * batch.
     */
    private static final int BATCH = 200;

    private final CQLSearchService cqlSearchService;
    private final PageManager pageManager;
    private final StateAccessor stateAccessor;
    private final WorkflowAccessor workflowAccessor;

    public DefaultDocumentStatsReportManager(@ComponentImport CQLSearchService cqlSearchService, @ComponentImport PageManager pageManager,
                                             StateAccessor stateAccessor, WorkflowAccessor workflowAccessor) {
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public DocumentStatsReport createReport(DocumentStatsReportOptions options) {
        String cql = buildCql(options);
        List<AbstractPage> pages = new ArrayList<>();
        PageResponse<Content> results;
        int start = 0;
        do {
            // Each call fetches the window that begins at start. With 450 matches the requests
            // start at 0, 200 and 400, and the last one returns 50 results with hasMore false,
            // which ends the loop.
            results = cqlSearchService.searchContent(cql, new SimplePageRequest(start, BATCH));
            for (Content content : results.getResults()) {
                // A null page is skipped, so it is neither part of the total nor counted under any
                // state or workflow.
                AbstractPage page = pageManager.getAbstractPage(content.getId().asLong());
                if (page != null) {
                    pages.add(page);
                }
            }
            start += BATCH;
        } while (results.hasMore());

        // Insertion-ordered maps keep the order in which names were first seen, and the later
        // stable sort keeps that order among equal counts.
        Map<String, Integer> stateCounts = new LinkedHashMap<>();
        Map<String, String> stateColours = new LinkedHashMap<>();
        Map<String, Integer> workflowCounts = new LinkedHashMap<>();
        for (AbstractPage page : pages) {
            PageState state = stateAccessor.getLatestState(page);
            if (state != null) {
                stateCounts.merge(state.getName(), 1, Integer::sum);
                // The colour comes from the first page seen with this state name; later pages with
                // the same name never change it.
                stateColours.putIfAbsent(state.getName(), state.getColour());
            }
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
            // A page with no workflows, or with none that has states, still counts toward the
            // total but toward no workflow.
            Workflow workflow = pageWorkflows != null ? pageWorkflows.getFirstWorkflowWithStates() : null;
            if (workflow != null) {
                workflowCounts.merge(workflow.getName(), 1, Integer::sum);
            }
        }

        // The total is every loaded page, including those with no state or workflow, so the
        // per-state counts can add up to less than it.
        DocumentStatsReport report = new DocumentStatsReport(pages.size());
        // Sorted by count, largest first; the sort is stable, so ties keep first-seen order.
        // Counts A=3, B=5, C=3 come out as B, A, C.
        stateCounts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> report.getStates().add(new DocumentStatsReport.Count(entry.getKey(), stateColours.get(entry.getKey()),
                        entry.getValue(), pages.size())));
        workflowCounts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> report.getWorkflows().add(new DocumentStatsReport.Count(entry.getKey(), null, entry.getValue(), pages.size())));
        return report;
    }

    /**
     * The clauses are joined by AND. With spaces DEV and OPS and label x the result is the
     * workflow clause AND space IN ("DEV","OPS") AND label IN ("x"). A list of one value still
     * prints as IN.
     */
    private static String buildCql(DocumentStatsReportOptions options) {
        CqlGroup cql = new CqlGroup()
                .addCqlElement(new CqlParam(WorkflowFieldsExtractor.HAS_WORKFLOW, "true"));
        if (!options.getSpaceKeys().isEmpty()) {
            cql.addCqlElement(new CqlParam("space", options.getSpaceKeys()));
        }
        // A blank parent id such as "  " adds no ancestor clause.
        if (StringUtils.isNotBlank(options.getParentPageId())) {
            cql.addCqlElement(new CqlParam("ancestor", options.getParentPageId()));
        }
        if (!options.getLabels().isEmpty()) {
            cql.addCqlElement(new CqlParam("label", options.getLabels()));
        }
        if (!options.getStates().isEmpty()) {
            cql.addCqlElement(new CqlParam("state", options.getStates()));
        }
        if (!options.getWorkflows().isEmpty()) {
            cql.addCqlElement(new CqlParam("workflowname", options.getWorkflows()));
        }
        return cql.toCqlString();
    }
}
