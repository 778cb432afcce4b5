/*
 * Tests the legacy search report by calling WorkflowReportManager directly, as the reporting
 * plugin's workflow query does. The macro parameters go through makeOptions with the draft page as
 * the macro's context. createReport then runs with pagination sized by the options' maximum
 * entries, and the titles of the entries' pages are compared. The cases cover filtering by state,
 * by label with sorting, by space with a result limit, and an unknown space or parent.
 */
package com.brineren.confluence.workflowreports;

import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import org.junit.jupiter.api.Test;
import org.randombits.confluence.support.MacroInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The legacy search report the reporting plugin's workflow query reaches: pages of the macro's space by state.
 */
class WorkflowReportManagerTest extends ReportPagesTest {

    private List<String> report(Map<String, String> params) {
        WorkflowReportManager manager = bean(WorkflowReportManager.class);
        // The macro sits on the draft page, so @self and the default space resolve to that page's
        // space.
        WorkflowReportOptions options = manager.makeOptions(new MacroInfo(params, null, page(draft).toPageContext()));
        // The pagination is sized by the options' maximum entries, which the maxResults parameter
        // sets.
        return manager.createReport(options, new PaginationSupport<>(options.getMaxEntries())).getEntries().stream()
                .map(WorkflowReportEntry::getPage).map(page -> page.getTitle()).collect(Collectors.toList());
    }

    @Test
    void theReportListsThePagesOfTheStatesAsked() throws Exception {
        startWithThreePages();
        // States are split on the comma, trimmed, and matched regardless of case, so "REVIEW"
        // finds Review page.
        assertEquals(List.of("Approved page", "Review page"), report(Map.of("states", "Approved, REVIEW", "sort", "title")));
        assertEquals(List.of("Approved page", "Draft page", "Review page"),
                report(Map.of("labels", "report", "sort", "title", "order", "ascending")));
        assertEquals(List.of("Review page"), report(Map.of("states", "Review", "spaces", "@self", "maxResults", "1")));
        // An unknown space key, or a parent title that names no page, gives an empty report rather
        // than an error.
        assertEquals(List.of(), report(Map.of("spaces", "OTHER")));
        assertEquals(List.of(), report(Map.of("parent", "No such page")));
    }
}
