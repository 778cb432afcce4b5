/*
 * Exercises the plugin's preparation of a space's workflow data for a cloud migration. It covers
 * activity attached to each workflow page as CSV, or as one zip under a dark feature; the
 * migration assistant's pre-migration checks; the JSON sent in a transfer with cloud ids mapped
 * in; an administrator's debug view of that JSON; and the reading of assessments and analytics
 * events. Each test begins with startSpaceWithWorkflow, which runs the activity upgrade check on
 * DOC before Review is loaded, and then builds pages in In Review or, through publishedPage, in
 * Published. Attach tasks run asynchronously and are waited on with awaitTask. HTTP calls go
 * through get, whose Basic credentials use the user name as the password.
 */
package com.brineren.confluence.cloud;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.cloud.migration.accessor.AttachActivityAccessor;
import com.brineren.confluence.cloud.migration.accessor.WorkflowsUsageAccessor;
import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;
import com.brineren.confluence.cloud.migration.service.CloudMigrationAnalyticsService;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.WorkflowService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hoststub.content.HostAttachmentManager;
import hoststub.migration.HostMigrationAssistant;
import hoststub.sal.HostDarkFeatureManager;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A space's workflow data made ready for and sent in a cloud migration, as the host launcher starts the plugin behind a
 * paid licence and the host's migration assistant stand-in runs checks and transfers.
 */
class CloudMigrationTest extends HostedPluginTest {
    /**
     * One approval, Review, preassigned to bob, moves a page from In Review to the final
     * Published; the colour on In Review shows up as an action detail in the migration payload.
     */
    static final String REVIEW = String.join("\n",
            "{workflow:name=Review}",
            "{state:In Review|approved=Published|colour=#ffab00}",
            "{approval:Review|preassignedusers=bob}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{workflow}");

    /** DOC is checked while it has no workflow history yet, so its activity is recorded; then it gets Review */
    private void startSpaceWithWorkflow() throws Exception {
        start(true, null);
        // Asserting here stops the test at the upgrade if it fails, instead of at some later
        // attach or check assertion.
        assertTrue(bean(DocumentActivityUpgradeService.class).isSpaceStatusUpgradeSuccess(host.getPageManager().getPage("DOC", "Documentation Home")));
        // Pages created after this start in In Review, the first state; the home page, created
        // earlier, is not a workflow page and is missing from the zip, the checks and the
        // migration below.
        bean(WorkflowService.class).loadWorkflow(space(), REVIEW);
    }

    /** a page of DOC that bob approves into Published */
    private long publishedPage(String title) throws Exception {
        long pageId = createPage("alice", title, null);
        signIn("bob");
        // Approving the only approval of In Review moves the page to Published through the state's
        // approved transition.
        bean(com.brineren.confluence.workflow.ApprovalManager.class).approvePage(page(pageId), "Review", true, "fine",
                host.get(UserAccessor.class).getUserByName("bob"), false, false, false, false);
        return pageId;
    }

    @Test
    void theActivityOfTheWorkflowPagesIsAttachedAsCsvOrOneZip() throws Exception {
        startSpaceWithWorkflow();
        long published = publishedPage("Specification");
        long inReview = createPage("alice", "Plan", null);
        // A non-administrator is refused the do-action with 403 before anything runs.
        assertEquals(403, get("bob", "/spaces/doattachactivity.action?key=DOC").statusCode());
        HttpResponse<String> view = get("admin", "/spaces/attachactivity.action?key=DOC");
        // Before any run, the space's view reports that activity has not been attached.
        assertTrue(view.body().contains("not been attached"), view.body());

        assertEquals(200, get("admin", "/spaces/doattachactivity.action?key=DOC").statusCode());
        assertEquals(AttachActivityTaskStatus.COMPLETED, awaitTask());
        // The prefix ends in the page id, so attachment finds this page's own file whatever
        // follows it.
        String csv = data(attachment(published, "page_activity_" + published + "_"));
        // Every cell starts with an apostrophe, as the header 'Date,'User shows.
        assertTrue(csv.startsWith("'Date,'User"), csv);
        assertTrue(csv.contains("'State changed to Published"), csv);
        // A page that was never approved still has the activity of entering In Review.
        assertTrue(data(attachment(inReview, "page_activity_" + inReview + "_")).contains("'State changed to In Review"));
        assertTrue(get("admin", "/spaces/attachactivity.action?key=DOC").body().contains("has been attached"));

        // under the dark feature: one zip of all the CSVs on the space's home page
        ((HostDarkFeatureManager) host.get(DarkFeatureManager.class)).enableFeatureForAllUsers("com.brineren.workflow.attach.activity.task.zip");
        assertEquals(200, get("admin", "/spaces/doattachactivity.action?key=DOC").statusCode());
        assertEquals(AttachActivityTaskStatus.COMPLETED, awaitTask());
        Attachment zip = attachment(space().getHomePage().getId(), "DOC-activity-");
        List<String> entries = new ArrayList<>();
        // The cast reaches the attachment bytes; entries are read until getNextEntry returns null.
        try (ZipInputStream in = new ZipInputStream(((HostAttachmentManager) host.get(AttachmentManager.class)).getAttachmentData(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Sorted so the order of entries in the zip does not matter; each entry is named
        // title_pageId.csv, and only the two workflow pages appear.
        assertEquals(List.of("Plan_" + inReview + ".csv", "Specification_" + published + ".csv"), entries.stream().sorted().toList());
    }

    @Test
    void thePreMigrationChecksReportRestrictedWorkflowPagesAndMissingActivity() throws Exception {
        startSpaceWithWorkflow();
        long restricted = createPage("alice", "Restricted", null);
        // Child is created directly under Restricted and gets no permission of its own.
        long child = host.getPageManager().createPage(space(), "Child", "x", page(restricted), null).getId();
        // EMPTY has no workflow pages and never gets an attach run, so it stays NOT_RUN in the
        // activity check.
        host.getSpaceManager().createSpace("EMPTY", "Empty");
        HostMigrationAssistant assistant = host.get(HostMigrationAssistant.class);
        // Exactly two checks are registered: activity and restrictions.
        assertEquals(List.of("activity", "restrictions"), assistant.getAppChecks().keySet().stream().sorted().toList());

        // With no page restricted yet, the restrictions check succeeds.
        assertEquals(CheckStatus.SUCCESS, assistant.runCheck("restrictions", "plan", List.of("DOC")).getStatus());
        host.get(ContentPermissionManager.class).addContentPermission(ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION,
                host.get(UserAccessor.class).getUserByName("bob")), page(restricted));
        CheckResult restrictions = assistant.runCheck("restrictions", "plan", List.of("DOC"));
        // Once bob's view permission is on Restricted, the check turns into a warning with its
        // steps-to-resolve key and a CSV of nine columns.
        assertEquals(CheckStatus.WARNING, restrictions.getStatus());
        assertEquals("steps-to-resolve-restrictions-found", restrictions.getStepsToResolveKey());
        assertEquals(9, restrictions.getCsvFileContent().getHeaders().size());
        // Rows are sorted on the page id text so the assertion does not depend on the order the
        // check emits them in.
        List<List<String>> rows = restrictions.getCsvFileContent().getRows().stream().sorted((a, b) -> a.get(0).compareTo(b.get(0))).toList();
        // Restricted names bob in the eighth column and has false in the last; Child, restricted
        // only through its parent, names no user and has true.
        assertEquals(List.of(List.of(String.valueOf(restricted), "DOC", "Restricted", "In Review", "", "", "", "bob", "false"),
                List.of(String.valueOf(child), "DOC", "Child", "In Review", "", "", "", "", "true")), rows);

        // Neither space has had its activity attached, so both rows read NOT_RUN and the check
        // warns.
        CheckResult activity = assistant.runCheck("activity", "plan", List.of("DOC", "EMPTY"));
        assertEquals(CheckStatus.WARNING, activity.getStatus());
        assertEquals(List.of(List.of("Documentation", "DOC", "NOT_RUN"), List.of("Empty", "EMPTY", "NOT_RUN")), activity.getCsvFileContent().getRows());
        get("admin", "/spaces/doattachactivity.action?key=DOC");
        assertEquals(AttachActivityTaskStatus.COMPLETED, awaitTask());
        // After DOC's run completes, only EMPTY is left NOT_RUN, and DOC checked alone succeeds.
        assertEquals(List.of(List.of("Empty", "EMPTY", "NOT_RUN")), assistant.runCheck("activity", "plan", List.of("DOC", "EMPTY")).getCsvFileContent().getRows());
        assertEquals(CheckStatus.SUCCESS, assistant.runCheck("activity", "plan", List.of("DOC")).getStatus());
    }

    @Test
    void aMigrationSendsTheSpacesPagesWithTheirStatesAndCloudIds() throws Exception {
        startSpaceWithWorkflow();
        long published = publishedPage("Specification");
        long inReview = createPage("alice", "Plan", null);
        // An edit permission for the reviewers group makes Plan the one restricted page in the
        // payload.
        host.get(ContentPermissionManager.class).addContentPermission(ContentPermission.createGroupPermission(ContentPermission.EDIT_PERMISSION,
                "reviewers"), page(inReview));
        HostMigrationAssistant assistant = host.get(HostMigrationAssistant.class);

        String transfer = assistant.migrate("plan", List.of("DOC"));
        // The transfer sends exactly one payload for the app.
        List<byte[]> sent = assistant.getGateway().getAppData(transfer);
        assertEquals(1, sent.size());
        JsonNode migration = new ObjectMapper().readTree(sent.get(0));
        assertEquals("2", migration.get("version").asText());
        // The count is 2, both workflow pages, with the home page left out.
        assertEquals(2, migration.get("totalNumberOfMigrationItems").asInt());
        // The gateway maps the server page ids to cloud ids; users are looked up under
        // confluence.userkey/ followed by the user key.
        Map<String, String> pages = assistant.getGateway().getMappingById(transfer, "confluence:page", Set.of(String.valueOf(published), String.valueOf(inReview)));
        Map<String, String> users = assistant.getGateway().getMappingById(transfer, "identity:user",
                Set.of("confluence.userkey/" + host.get(UserAccessor.class).getUserByName("bob").getKey().getStringValue()));
        // Each entity carries one activity whose server target is the page id and whose cloud
        // target is the mapped cloud id.
        for (JsonNode entity : migration.get("migrationEntities")) {
            String id = entity.get("contentId").asText();
            JsonNode activity = entity.get("activities").get(0);
            assertEquals(1, entity.get("activities").size());
            assertEquals("DOC", entity.get("spaceKey").asText());
            assertEquals(id, activity.get("serverTarget").get("targetId").asText());
            assertEquals(pages.get(id), activity.get("cloudTarget").get("targetId").asText());
            assertEquals("state", activity.get("action").get("actionType").get("type").asText());
            assertEquals(id.equals(String.valueOf(inReview)), entity.get("restricted").asBoolean());
            if (id.equals(String.valueOf(published))) {
                assertEquals("Published", activity.get("action").get("actuatedElements").asText());
                // The user mapping was asked for bob alone, so its only value is bob's cloud id,
                // the performer of the approval.
                assertEquals(users.values().iterator().next(), activity.get("action").get("performer").get("id").asText());
                assertEquals("true", activity.get("action").get("actionDetails").get(0).get("value").asText());
            } else {
                assertEquals(String.valueOf(inReview), id);
                assertEquals("In Review", activity.get("action").get("actuatedElements").asText());
                // The colour attribute of In Review appears as the type of the second action
                // detail.
                assertEquals("colour", activity.get("action").get("actionDetails").get(1).get("type").asText());
            }
        }
        // Checked after the loop so that a missing entity fails, which the loop alone would not
        // catch.
        assertEquals(2, migration.get("migrationEntities").size());

        // A rerun makes a new transfer with its own single payload and leaves the first transfer
        // at one payload, not two.
        String rerun = assistant.rerun(transfer);
        assertEquals(1, assistant.getGateway().getAppData(rerun).size());
        assertEquals(1, assistant.getGateway().getAppData(transfer).size());
    }

    @Test
    void theMigrationDataOfASpaceIsShownToAdministrators() throws Exception {
        startSpaceWithWorkflow();
        long published = publishedPage("Specification");
        HttpResponse<String> debug = get("admin", "/admin/migrationdebug.action?spaceKey=DOC");
        assertEquals(200, debug.statusCode(), debug.body());
        // The slice starts after the 25 characters of the pre tag and ends at the first closing
        // pre. The entities are undone with &amp; last, so an escaped &amp;quot; ends as &quot;
        // and not as a quote.
        String json = debug.body().substring(debug.body().indexOf("<pre id=\"migration-data\">") + 25, debug.body().indexOf("</pre>"))
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        JsonNode entity = new ObjectMapper().readTree(json).get("migrationEntities").get(0);
        assertEquals(String.valueOf(published), entity.get("contentId").asText());
        // Outside a transfer there are no cloud ids to map, so the view's cloud target is the
        // server target itself.
        assertEquals(entity.get("activities").get(0).get("serverTarget"), entity.get("activities").get(0).get("cloudTarget"));
        assertEquals("Published", entity.get("activities").get(0).get("action").get("actuatedElements").asText());
        // A non-administrator gets 403 from the debug page.
        assertEquals(403, get("alice", "/admin/migrationdebug.action?spaceKey=DOC").statusCode());
    }

    @Test
    void theAssessmentAndAnalyticsOfTheMigrationAssistantAreRead() throws Exception {
        startSpaceWithWorkflow();
        CloudMigrationAnalyticsService analytics = bean(CloudMigrationAnalyticsService.class);
        // Nothing is recorded yet, so both reads return null.
        assertNull(analytics.getLastScreenEventType());
        assertNull(analytics.getAppAssessment("com.brineren.workflow"));
        HostMigrationAssistant assistant = host.get(HostMigrationAssistant.class);
        assistant.saveAppAssessment("com.brineren.workflow", "Needed");
        // Screen events at 1000 and 3000 come before a UI event at 5000; the last screen event is
        // the one at 3000, so the later UI event is skipped.
        assistant.recordAnalyticsEvent("SCREEN", 1000);
        assistant.recordAnalyticsEvent("SCREEN", 3000);
        assistant.recordAnalyticsEvent("UI", 5000);
        assertEquals("Needed", analytics.getAppAssessment("com.brineren.workflow").getAssessmentStatus());
        // Assessments are kept per app key, and an unknown key gives null.
        assertNull(analytics.getAppAssessment("other.app"));
        MigrationAnalyticsEvent screen = analytics.getLastScreenEventType();
        assertEquals(3000L, screen.getEventTimestamp());
        assertEquals(MigrationAnalyticsEvent.CloudMigEvent.SCREEN, screen.getEventType());

        WorkflowsUsageAccessor usage = bean(WorkflowsUsageAccessor.class);
        // Usage is empty while DOC has only its home page.
        assertTrue(usage.getWorkflowsUsageBySpaces().isEmpty());
        createPage("alice", "Plan", null);
        createPage("alice", "Spec", null);
        // Two workflow pages still give one entry for DOC, so usage is counted per space.
        assertEquals(List.of(new WorkflowsUsageSpace("Documentation", "DOC")), usage.getWorkflowsUsageBySpaces());
    }

    /** the status of DOC's attach-activity task once it is no longer running */
    private AttachActivityTaskStatus awaitTask() throws Exception {
        // Polls up to 100 times every 100 ms, about ten seconds, while the status is null,
        // IN_PROGRESS or NOT_RUN. NOT_RUN counts as still waiting because the task may not have
        // begun right after the request. On timeout the last status is returned and the caller's
        // COMPLETED assertion fails.
        AttachActivityTaskStatus status = null;
        for (int i = 0; i < 100 && (status == null || status == AttachActivityTaskStatus.IN_PROGRESS || status == AttachActivityTaskStatus.NOT_RUN); i++) {
            Thread.sleep(100);
            status = bean(AttachActivityAccessor.class).getStatus("DOC").getStatus();
        }
        return status;
    }

    /** the latest attachment of the content whose name starts so */
    private Attachment attachment(long contentId, String prefix) {
        // reduce keeps the last match in the list order returned; with no match orElseThrow fails
        // the test.
        return host.get(AttachmentManager.class).getLatestVersionsOfAttachments(host.getPageManager().getById(contentId)).stream()
                .filter(attachment -> attachment.getFileName().startsWith(prefix)).reduce((first, second) -> second).orElseThrow();
    }

    private String data(Attachment attachment) throws Exception {
        // Reads all the attachment bytes and decodes them as UTF-8.
        return new String(((HostAttachmentManager) host.get(AttachmentManager.class)).getAttachmentData(attachment).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** a GET of the host as the user */
    private HttpResponse<String> get(String user, String path) throws Exception {
        // Sends a fresh client per call; the Basic header encodes user:user.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
    }
}
