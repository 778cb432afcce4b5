/*
 * Takes a page through the Review workflow and checks its document activity from several sides:
 * the recorded events, the approval history, the REST queries and their permissions, the page view
 * and CSV export, the upgrade of a history made before recording, and the state and approval
 * statistics. reviewedPage builds the shared fixture: the page is created, its task completed and
 * its approval given, with a short sleep between steps. startUpgradedSpace must run before any
 * workflow history exists, so that DOC counts as upgraded and events are recorded as they happen.
 * The last test skips it, so the history is first recorded only by the upgrade.
 */
package com.brineren.confluence.documentActivity;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.ApprovalActivityService;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.StateService;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.State;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hoststub.sal.HostDarkFeatureManager;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The document activity of a page taken through a workflow, as the host launcher starts the plugin behind a paid
 * licence: recorded from the workflow's events, queried over REST, exported, upgraded from the legacy history, and
 * summed up in usage statistics.
 */
class DocumentActivityTest extends HostedPluginTest {
    /**
     * Preparation has a task for bob and moves to In Review when the task is completed. In Review
     * has an approval preassigned to bob and moves to Published, which is final.
     */
    static final String REVIEW = String.join("\n",
            "{workflow:name=Review}",
            "{state:Preparation|completed=In Review}",
            "{task:name=Check links|assignee=bob}",
            "{state}",
            "{state:In Review|approved=Published}",
            "{approval:Review|preassignedusers=bob}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{workflow}");

    /** a page of space DOC taken through Review: bob completes the task, then approves (each step at a later moment) */
    private long reviewedPage(String title) throws Exception {
        long pageId = createPage("alice", title, null);
        // The sleeps give each step a later timestamp, so ordering by moment and the time
        // differences used in the statistics are never zero or tied.
        Thread.sleep(5);
        signIn("bob");
        TaskService tasks = bean(TaskService.class);
        List<ContentTask> open = tasks.getTasks(page(pageId));
        // The activity id of the first open task is needed to complete it.
        tasks.completeTask(page(pageId), ((com.brineren.workflow.model.Activity) open.get(0).getTask()).getActivityId(), "links checked");
        Thread.sleep(5);
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, "fine", host.get(UserAccessor.class).getUserByName("bob"),
                false, false, false, false);
        return pageId;
    }

    /** DOC is checked while it has no workflow history yet, so it counts as upgraded; then it gets Review */
    private void startUpgradedSpace() throws Exception {
        // Starting with no workflow leaves DOC without history, which is the condition for the
        // upgrade check to pass.
        start(true, null);
        assertTrue(bean(DocumentActivityUpgradeService.class).isSpaceStatusUpgradeSuccess(host.getPageManager().getPage("DOC", "Documentation Home")));
        bean(WorkflowService.class).loadWorkflow(space(), REVIEW);
    }

    @Test
    void workflowEventsAreRecordedFollowTheirPageAndGiveTheApprovalHistory() throws Exception {
        startUpgradedSpace();
        long pageId = reviewedPage("Specification");
        DocumentActivityService activity = bean(DocumentActivityService.class);
        List<BaseActivityRecord> records = activity.getById(page(pageId));
        // Sorting makes the check independent of storage order. Eleven records result: three
        // transitions, two closed, three task events and three approval events.
        List<String> recorded = records.stream().map(BaseActivityRecord::getActionSubtype).sorted().collect(Collectors.toList());
        assertEquals(List.of("approvalApproved", "approvalAssigned", "approvalFullyApproved", "closed", "closed", "taskAssignment",
                "taskCompletion", "taskCreation", "transition", "transition", "transition"), recorded);

        // the engine's approval history: bob assigned (by key), and the check fully approved
        ApprovalActivityService approvals = bean(ApprovalActivityService.class);
        String bobKey = host.get(UserAccessor.class).getUserByName("bob").getKey().getStringValue();
        List<BaseActivityRecord> assigned = approvals.getApprovalAssignees(pageId, "Review", "approvalAssigned");
        // Assignees are recorded by user key, not by name, so the expected value is bob's key.
        assertEquals(List.of(bobKey), Arrays.stream(assigned.get(0).getActivityDetails())
                .filter(detail -> detail.getType().equals("approvalUserAssigned")).map(detail -> detail.getValue()).collect(Collectors.toList()));
        Activity approved = approvals.getLatestFullyApproved(pageId, "Review");
        assertEquals("bob", approved.getAction().getActors().get(0).getName());
        // No rejection happened, so there is no latest fully rejected check.
        assertNull(approvals.getLatestFullyRejected(pageId, "Review"));

        // moved to another space, the records go along; removed, they go too
        Space other = host.getSpaceManager().createSpace("OTHER", "Other");
        host.getPageManager().movePage(page(pageId), other);
        // After the move, every record carries the new space's id.
        assertTrue(activity.getById(page(pageId)).stream().allMatch(record -> record.getSpaceId() == other.getId()));
        host.getPageManager().removePage(page(pageId));
        // A new Page given only the id is used to query the records once the page itself is
        // removed.
        Page removed = new Page();
        removed.setId(pageId);
        assertTrue(activity.getById(removed).isEmpty());

        // switched off, the listener records nothing
        ((HostDarkFeatureManager) host.get(DarkFeatureManager.class)).enableFeatureForAllUsers(DarkFeatureKeys.DOC_ACTIVITIES_LISTENER_DISABLED);
        long unrecorded = createPage("alice", "Unrecorded", null);
        assertTrue(activity.getById(page(unrecorded)).isEmpty());
    }

    @Test
    void theHistoryIsQueriedOverRestWithinItsPermissions() throws Exception {
        startUpgradedSpace();
        long pageId = reviewedPage("Specification");
        String pageScope = "{\"filters\":{\"scope\":{\"pageIds\":[" + pageId + "]}}}";

        // public: workflow activity only, newest first, without closed states and final outcomes
        JsonNode pages = json(rest("POST", "alice", "/documentactivity/pages", pageScope), 200);
        // Newest first, the move to Published comes first and the approval comes second.
        assertEquals(List.of("STATE_TRANSITION", "APPROVAL_APPROVED"), subtypes(pages).subList(0, 2));
        // The next three are sorted before comparing, so their order among themselves is not fixed
        // by the test.
        assertEquals(List.of("APPROVAL_ASSIGNED", "STATE_TRANSITION", "TASK_COMPLETION"),
                subtypes(pages).subList(2, 5).stream().sorted().collect(Collectors.toList()));
        assertEquals(8, pages.get("metadata").get("resultSize").asInt());

        // a space, oldest first, three at a time: the rest follows from the first activity left out
        JsonNode spaces = json(rest("POST", "admin", "/documentactivity/spaces",
                "{\"sorting\":\"asc\",\"limit\":3,\"filters\":{\"scope\":{\"spaceKeys\":[\"DOC\"]}}}"), 200);
        assertTrue(spaces.get("metadata").get("hasMoreResults").asBoolean());
        assertEquals(List.of("STATE_TRANSITION", "TASK_ASSIGNMENT", "TASK_CREATION"), subtypes(spaces).stream().sorted().collect(Collectors.toList()));
        // Newest first, the eight activities sit at indices 0 to 7. The fourth oldest, the first
        // one left out, is at index 4, and its moment is where the next query resumes.
        assertEquals(pages.get("activities").get(4).get("moment").asLong(), spaces.get("metadata").get("nextActivityTimestamp").asLong());

        // the page's own report also has its edits
        JsonNode report = json(rest("POST", "alice", "/report/documentactivities", pageScope), 200);
        assertTrue(subtypes(report).contains("PAGE_CREATED"));
        // Nine activities come back, one more than the eight of the pages query.
        assertEquals(9, report.get("activities").size());

        // alice may query the page but gets 403 for a space scope.
        assertEquals(403, rest("POST", "alice", "/documentactivity/spaces", "{\"filters\":{\"scope\":{\"spaceKeys\":[\"DOC\"]}}}").statusCode());
        // The pages endpoint gives 400 when its scope names spaces instead of page ids.
        assertEquals(400, rest("POST", "alice", "/documentactivity/pages", "{\"filters\":{\"scope\":{\"spaceKeys\":[\"DOC\"]}}}").statusCode());
    }

    @Test
    void thePageShowsItsDocumentActivityAndExportsItAsCsv() throws Exception {
        startUpgradedSpace();
        long pageId = reviewedPage("Specification");
        long draftId = createPage("alice", "Draft", null);
        // A separate page without history shows the menu item too.
        assertTrue(get("alice", "/pages/viewpage.action?pageId=" + draftId).body().contains("id=\"document-activity\""));
        HttpResponse<String> view = get("alice", "/pages/documentactivity.action?pageId=" + pageId);
        assertEquals(200, view.statusCode(), view.body());
        assertTrue(view.body().contains("data-page-id=\"" + pageId + "\""));
        // An unknown page id gives 404. With the feature off, the page gives 403 instead.
        assertEquals(404, get("alice", "/pages/documentactivity.action?pageId=99999").statusCode());

        String csv = get("alice", "/pages/exportdocumentactivity.action?type=csvtext&pageId=" + pageId).body();
        // Rows are split on CRLF or LF. Every cell in the header row starts with an apostrophe.
        List<String> rows = Arrays.asList(csv.trim().split("\r?\n"));
        assertEquals("'Date,'User,'Contributors,'Activity,'Description,'Page version,'Page id,'Comment", rows.get(0));
        // Row 1 is the newest activity, the change to Published.
        assertTrue(rows.get(1).contains(",'bob,,'state,'State changed to Published "), csv);
        assertTrue(rows.stream().anyMatch(row -> row.contains(",'bob,,'approval-assignment,'Approval Review assigned to bob ")), csv);
        // The completion row ends with the page version, the page id and the text given at
        // completion.
        assertTrue(rows.stream().anyMatch(row -> row.contains(",'completion,'Task 'Check links' completed ")
                && row.endsWith(",'v1,'" + pageId + ",'links checked")), csv);
        assertTrue(rows.stream().anyMatch(row -> row.contains(",'alice,'alice,'modification,'Page created ")), csv);
        assertTrue(rows.stream().anyMatch(row -> row.contains(",'bob,,'approval,") && row.endsWith(",'fine")), csv);
        // Ten rows: one header plus the nine activities of the page report.
        assertEquals(10, rows.size());

        String exported = get("alice", "/pages/exportdocumentactivity.action?pageId=" + pageId).body();
        // The first href in the HTML is cut out (6 is the length of href=") and fetched. Its body
        // must equal the csvtext export.
        String link = exported.substring(exported.indexOf("href=\"") + 6, exported.indexOf("\"", exported.indexOf("href=\"") + 6));
        assertEquals(csv.trim(), get("alice", link).body().trim());

        // with the document activity switched off, the page has no menu item and no document activity
        ((HostDarkFeatureManager) host.get(DarkFeatureManager.class)).enableFeatureForAllUsers(DarkFeatureKeys.DOC_ACTIVITIES_LISTENER_DISABLED);
        assertFalse(get("alice", "/pages/viewpage.action?pageId=" + draftId).body().contains("id=\"document-activity\""));
        assertEquals(403, get("alice", "/pages/documentactivity.action?pageId=" + pageId).statusCode());
    }

    @Test
    void aLegacyHistoryIsUpgradedIntoRecordsAndGivesTheUsageStatistics() throws Exception {
        // REVIEW is loaded at start, before any upgrade check, so the page's history is made
        // without recording and no records exist yet.
        start(true, REVIEW);
        long pageId = reviewedPage("Legacy");
        DocumentActivityService activity = bean(DocumentActivityService.class);
        assertTrue(activity.getById(page(pageId)).isEmpty());

        assertTrue(get("admin", "/admin/documentactivityupgrade.action").body().contains("id=\"document-activity-upgrade\""));
        assertEquals(403, get("alice", "/admin/documentactivityupgrade.action").statusCode());
        // Before the upgrade, the status lists DOC as needing one.
        JsonNode upgrade = json(rest("GET", "admin", "/documentactivity/upgrade", null), 200);
        assertEquals("DOC", upgrade.get("spaceUpgrades").get(0).get("spaceKey").asText());
        assertTrue(upgrade.get("spaceUpgrades").get(0).get("needsUpgrade").asBoolean());
        assertEquals(403, rest("POST", "alice", "/documentactivity/upgrade/DOC", null).statusCode());

        json(rest("POST", "admin", "/documentactivity/upgrade/DOC", null), 200);
        JsonNode task = null;
        // The status is polled at most 100 times, 100 ms apart, until it leaves
        // UPGRADE_IN_PROGRESS. The first pass always runs because task is still null.
        for (int i = 0; i < 100 && (task == null || task.get("status").asText().equals("UPGRADE_IN_PROGRESS")); i++) {
            Thread.sleep(100);
            task = json(rest("GET", "admin", "/documentactivity/upgrade/DOC", null), 200);
        }
        assertEquals("UPGRADE_SUCCESS", task.get("status").asText());
        assertEquals(0, task.get("numErrors").asInt());
        List<String> upgraded = activity.getById(page(pageId)).stream().map(BaseActivityRecord::getActionSubtype).sorted()
                .collect(Collectors.toList());
        // The upgrade rebuilds the same eleven subtypes that live recording gives.
        assertEquals(List.of("approvalApproved", "approvalAssigned", "approvalFullyApproved", "closed", "closed", "taskAssignment",
                "taskCompletion", "taskCreation", "transition", "transition", "transition"), upgraded);
        // The support download is a zip whose first entry is upgrade.log.
        HttpResponse<byte[]> support = get("admin", "/rest/cw/1/documentactivity/upgrade/DOC/support", HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, support.statusCode());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(support.body()))) {
            assertEquals("upgrade.log", zip.getNextEntry().getName());
        }

        // the space is upgraded now: new pages are recorded as they go
        assertFalse(activity.getById(page(createPage("alice", "Recorded", null))).isEmpty());

        List<? extends State> states = bean(StateService.class).getStates(page(pageId));
        // Time in Preparation is the start of the second state minus the start of the first. With
        // one page, both the maximum and the average equal it.
        long inPreparation = states.get(1).getDate().getTime() - states.get(0).getDate().getTime();
        JsonNode timeInState = json(rest("POST", "admin", "/statistics/states", "{\"stateName\":\"Preparation\",\"spaceKeys\":[\"DOC\"]}"), 200);
        assertEquals(inPreparation, timeInState.get("maximum").asLong());
        // The average is a double, so it is compared within 0.1.
        assertEquals(inPreparation, timeInState.get("average").asDouble(), 0.1);

        ApprovalCheck check = bean(ApprovalAccessor.class).getApprovalChecks(page(pageId))[0];
        long approvedAt = check.getApprovals().get(0).getDate().getTime();
        JsonNode timeToApprove = json(rest("POST", "admin", "/statistics/approvals", "{\"approvalName\":\"Review\"}"), 200);
        // Time to approve is counted from entering In Review, which is states.get(1), to the
        // approval. With one approval, the minimum equals it.
        assertEquals(approvedAt - states.get(1).getDate().getTime(), timeToApprove.get("minimum").asLong());
        JsonNode bobToApprove = json(rest("POST", "admin", "/statistics/approvals/assignee",
                "{\"approvalName\":\"Review\",\"assignee\":\"bob\",\"spaceKeys\":[\"DOC\"]}"), 200);
        // Per assignee, the time is counted from bob's assignment to the approval instead.
        assertEquals(approvedAt - check.getAssignments().get(0).getDate().getTime(), bobToApprove.get("maximum").asLong());

        assertEquals(403, rest("POST", "alice", "/statistics/states", "{\"stateName\":\"Preparation\",\"spaceKeys\":[\"DOC\"]}").statusCode());
        // A request without stateName gives 400, and so does an assignee query without assignee
        // and spaceKeys.
        assertEquals(400, rest("POST", "admin", "/statistics/states", "{\"spaceKeys\":[\"DOC\"]}").statusCode());
        assertEquals(400, rest("POST", "admin", "/statistics/approvals/assignee", "{\"approvalName\":\"Review\"}").statusCode());
    }

    /** a GET of the host as the user */
    private <T> HttpResponse<T> get(String user, String path, HttpResponse.BodyHandler<T> body) throws Exception {
        // Sends user:user as Basic credentials, so each test user's password is its own name.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .build(), body);
    }

    private HttpResponse<String> get(String user, String path) throws Exception {
        return get(user, path, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        // The body is the assertion message, so a failing status shows the server's reply.
        assertEquals(status, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    private static List<String> subtypes(JsonNode result) {
        List<String> subtypes = new ArrayList<>();
        // Each subtype is read from action.actionType.subtype.
        result.get("activities").forEach(activity -> subtypes.add(activity.get("action").get("actionType").get("subtype").asText()));
        return subtypes;
    }
}
