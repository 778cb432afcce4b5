/*
 * Checks the document actions report over REST, which lists a user's pending approvals and open
 * tasks with sorting, paging, type filtering and a total. The actions helper flattens each JSON
 * report into "TYPE name title" strings and ends the list with "of N", so one assertEquals checks
 * both the returned page and the total. Each test loads a workflow, creates pages and completes a
 * task as the assignee. It then runs the contentQueueFlushJobConfig job by hand before any query.
 */
package com.brineren.confluence.documentActions;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.Activity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hoststub.scheduler.HostScheduler;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The document actions of a user: the pending approvals and open tasks assigned to the user, sorted and paged.
 */
class DocumentActionsTest extends HostedPluginTest {
    /**
     * Draft holds a task for bob and moves to Review once the task is completed. Review holds an
     * approval preassigned to bob and moves to Approved, which is final.
     */
    static final String REVIEW = "{workflow:name=Review}{state:Draft|completed=Review}{task:name=Check links|assignee=bob}{state}"
            + "{state:Review|approved=Approved}{approval:Sign-off|preassignedusers=bob}{state}{state:Approved|final=true}{state}{workflow}";

    /** "TYPE name title" of each action the user gets for the query, and the total */
    private List<String> actions(String user, String query) throws Exception {
        HttpResponse<String> response = rest("GET", user, "/report/documentactions" + query, null);
        assertEquals(200, response.statusCode(), response.body());
        JsonNode report = new ObjectMapper().readTree(response.body());
        List<String> actions = new ArrayList<>();
        report.get("actions").forEach(action -> actions.add(action.get("type").asText() + " " + action.get("name").asText() + " "
                + action.get("title").asText()));
        // The total goes last, so a user with no actions gets exactly ["of 0"].
        actions.add("of " + report.get("totalSize").asInt());
        return actions;
    }

    @Test
    void aUserGetsThePendingApprovalsAndTasksAssignedToThem() throws Exception {
        start(true, REVIEW);
        // "Draft page" keeps its open task. "Review page" has its task completed below and moves
        // on to the approval, so bob ends with one task and one approval.
        createPage("alice", "Draft page", null);
        long review = createPage("alice", "Review page", null);
        signIn("bob");
        TaskService tasks = bean(TaskService.class);
        // The task is cast to Activity to read the activity id that completeTask needs.
        tasks.completeTask(page(review), ((Activity) tasks.getTasks(page(review)).get(0).getTask()).getActivityId(), "done");
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("contentQueueFlushJobConfig"));

        // Sorted by title ascending, "Draft page" comes before "Review page".
        assertEquals(List.of("TASK Check links Draft page", "APPROVAL Sign-off Review page", "of 2"),
                actions("bob", "?sortingFields=title"));
        // With descending order and limit 1 only "Review page" is returned, yet totalSize is still
        // 2: it counts every match, not just the page returned.
        assertEquals(List.of("APPROVAL Sign-off Review page", "of 2"), actions("bob", "?sortingFields=title&sortingOrder=desc&limit=1"));
        // start=1 skips "Review page" in the descending order and returns the second action.
        assertEquals(List.of("TASK Check links Draft page", "of 2"), actions("bob", "?sortingFields=title&sortingOrder=desc&start=1&limit=1"));
        assertEquals(List.of("APPROVAL Sign-off Review page", "of 1"), actions("bob", "?type=approval"));
        assertEquals(List.of("of 0"), actions("alice", ""));
        // With no user the request still returns 200, with an empty list.
        assertEquals(List.of("of 0"), actions(null, ""));
    }

    @Test
    void aTaskTheUserCompletedIsNoLongerAnAction() throws Exception {
        // Draft has no completed= transition, so completing one task leaves the page in Draft with
        // the other task still open.
        start(true, "{workflow:name=Proof}{state:Draft}{task:name=Proofread|assignee=bob}{task:name=Print|assignee=bob}{state}{workflow}");
        long pageId = createPage("alice", "Leaflet", null);
        signIn("bob");
        TaskService tasks = bean(TaskService.class);
        tasks.completeTask(page(pageId), ((Activity) tasks.getTasks(page(pageId)).get(0).getTask()).getActivityId(), "done");
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("contentQueueFlushJobConfig"));
        // Only Print remains, so get(0) above was Proofread.
        assertEquals(List.of("TASK Print Leaflet", "of 1"), actions("bob", ""));
    }
}
