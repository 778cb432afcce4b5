/*
 * Runs CQL through the host's CQLSearchService over the three pages and compares the titles it
 * returns. The workflow fields are tested this way: state by name, workflow name, has-workflow,
 * time of the state change, and the approval, task and approver user fields. An ordering operator
 * or a missing value must fail with BadRequestException. The test then calls the autocomplete REST
 * endpoints for the state field and the has-workflow field, as a user and anonymously.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.search.CQLSearchService;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The workflow CQL fields over the pages' workflow data, and the autocomplete of the workflow state field.
 */
class WorkflowCqlTest extends ReportPagesTest {

    /**
     * Only the first page of results is read (offset 0, at most 10), with titles kept in the order
     * the search returns them.
     */
    private List<String> titles(String cql) {
        return host.get(CQLSearchService.class).searchContent(cql, new SimplePageRequest(0, 10)).getResults().stream()
                .map(Content::getTitle).collect(Collectors.toList());
    }

    @Test
    void theWorkflowFieldsFindPagesByStateWorkflowAndAssignee() throws Exception {
        startWithThreePages();
        assertEquals(List.of("Approved page"), titles("pagestate = \"Approved\""));
        // State values match regardless of case: "review" and "DRAFT" find the Review and Draft
        // pages.
        assertEquals(List.of("Draft page", "Review page"), titles("state IN (\"review\", \"DRAFT\") ORDER BY title"));
        // All three pages are in workflow Review and changed state within the last hour; pagestate
        // desc orders them by state name in reverse: Review, Draft, Approved.
        assertEquals(List.of("Review page", "Draft page", "Approved page"),
                titles("awphasworkflow = true AND workflowname = \"Review\" AND statechanged > now(\"-1h\") ORDER BY pagestate desc"));
        assertEquals(List.of("Draft page", "Review page"), titles("pagestate != \"Approved\" AND label = report ORDER BY title"));
        // Each user field takes a user key, and each picks a different page for bob: approval
        // assignee on Review page, task assignee on Draft page and approver on Approved page.
        assertEquals(List.of("Review page"), titles("approvalAssignee = \"" + userKey("bob") + "\""));
        assertEquals(List.of("Draft page"), titles("taskAssignee IN (\"" + userKey("bob") + "\")"));
        assertEquals(List.of("Approved page"), titles("approver = \"" + userKey("bob") + "\""));
        // No state change is more than a day old, so "before now minus one day" matches nothing.
        assertEquals(List.of(), titles("statechanged < now(\"-1d\")"));
        // Both an ordering comparison on pagestate and a clause with no value must be rejected as
        // bad requests, not return an empty list.
        assertThrows(BadRequestException.class, () -> titles("pagestate > \"Draft\""));
        assertThrows(BadRequestException.class, () -> titles("pagestate = "));

        String states = rest("GET", "alice", "/cql/workflowstate", null).body();
        // Without a query, every state is offered under suggestedResults, Approved before Draft
        // before Review.
        assertTrue(states.matches(".*\"suggestedResults\":\\[\\{[^]]*\"Approved\".*\"Draft\".*\"Review\".*"), states);
        String typed = rest("GET", "alice", "/cql/workflowstate?query=Dra", null).body();
        // Typing "Dra" narrows the offer to Draft, which now comes under searchResults; Review
        // must be absent.
        assertTrue(typed.contains("\"searchResults\":[{") && typed.contains("Draft") && !typed.contains("Review"), typed);
        // An anonymous call gets an empty suggestion list rather than an error status.
        assertTrue(rest("GET", null, "/cql/workflowstate", null).body().contains("\"suggestedResults\":[]"));
        // The regex accepts either key order of the Yes/true option in the JSON.
        assertTrue(rest("GET", "alice", "/cql/hasWorkflow", null).body().matches(".*\"text\":\"Yes\".*\"id\":\"true\".*|.*\"id\":\"true\".*\"text\":\"Yes\".*"));
    }
}
