/*
 * Checks how the plugin keeps a page's workflow data in JSON content properties. The content queue
 * job, run on demand through the host scheduler, refreshes those properties after each approval. A
 * page action, a space form and a space REST endpoint populate them on request, and an
 * administrator's search starts a long-running task that populates the pages still missing them. A
 * separate test checks that reindexing a page leaves the thread-local cache as it found it.
 * Helpers read a property back as a Jackson tree, read one of its arrays as strings or as a set of
 * user keys, approve as a named user, and post URL-encoded forms with Basic credentials.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hoststub.content.HostContentPropertyService;
import hoststub.scheduler.HostScheduler;
import hoststub.task.HostLongRunningTaskManager;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JSON content properties of pages with workflows: kept up to date through the content queue as pages move
 * through their workflow, and filled for a page or a whole space by the population actions and REST; and the
 * thread-local cache the index extractors keep around the indexing of a page.
 */
class DataExtractorTest extends HostedPluginTest {
    /**
     * In Review waits on two approvals, Review by bob and Legal by alice. Rejection goes to
     * Rejected, which returns to In Review on update. The page parameter Budget defaults to 400.
     */
    private static final String REVIEW = String.join("\n",
            "{workflow:name=Review}",
            "{workflowparameter:Budget|value=400}",
            "{workflowparameter}",
            "{state:In Review|approved=Published|rejected=Rejected}",
            "{approval:Review|preassignedusers=bob}",
            "{approval:Legal|preassignedusers=alice}",
            "{state}",
            "{state:Rejected|updated=In Review}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{workflow}");

    private JsonNode property(long pageId, String key) throws Exception {
        // The cast lists a page's properties by key; an absent key gives null, so callers can
        // assert that a property was never written. The stored value is a JSON string parsed into
        // a tree.
        JsonContentProperty property = ((HostContentPropertyService) host.get(ContentPropertyService.class)).getProperties(pageId).get(key);
        return property == null ? null : new ObjectMapper().readTree(property.getValue().getValue());
    }

    private List<String> list(long pageId, String key, String field) throws Exception {
        List<String> values = new ArrayList<>();
        // Callers use this only for keys already written.
        property(pageId, key).get(field).forEach(value -> values.add(value.asText()));
        return values;
    }

    private Set<String> userKeys(long pageId, String key) throws Exception {
        // A set, because the order of approver keys is not asserted.
        return new HashSet<>(list(pageId, key, "userKeyList"));
    }

    private String userKey(String name) {
        return host.get(UserAccessor.class).getUserByName(name).getKey().getStringValue();
    }

    private void approve(long pageId, String approval, String user) throws Exception {
        bean(ApprovalManager.class).approvePage(page(pageId), approval, true, "ok", host.get(UserAccessor.class).getUserByName(user),
                false, false, false, true);
    }

    private HttpResponse<String> action(String user, String path, String form) throws Exception {
        // The client does not follow redirects, so a redirecting action shows its 302 to the
        // caller.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private void runContentQueue() {
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("contentQueueFlushJobConfig"));
    }

    @Test
    void aPageKeepsItsStateApprovalsAndApproversInContentPropertiesAsItIsApproved() throws Exception {
        start(true, REVIEW);
        long pageId = createPage("alice", "Specification", null);
        runContentQueue();
        // A new page is in In Review, its Budget default is stored as text, both approvals are
        // pending in markup order, and bob and alice are both pending approvers.
        assertEquals("In Review", property(pageId, "comalaworkflows").get("currentState").asText());
        assertEquals("400", property(pageId, "comalaworkflowparameters").get("Budget").asText());
        assertEquals(List.of("Review", "Legal"), list(pageId, "comalaworkflowspendingapprovals", "approvalNameList"));
        assertEquals(Set.of(userKey("bob"), userKey("alice")), userKeys(pageId, "comalaworkflowspendingapprovers"));

        approve(pageId, "Review", "bob");
        runContentQueue();
        // After bob's approval, Review moves to approved and alice is the only pending approver
        // left, while bob becomes a finished approver.
        assertEquals(List.of("Review"), list(pageId, "comalaworkflowsapprovedapprovals", "approvalNameList"));
        assertEquals(List.of("Legal"), list(pageId, "comalaworkflowspendingapprovals", "approvalNameList"));
        assertEquals(Set.of(userKey("alice")), userKeys(pageId, "comalaworkflowspendingapprovers"));
        assertEquals(Set.of(userKey("bob")), userKeys(pageId, "comalaworkflowsfinishedapprovers"));

        approve(pageId, "Legal", "alice");
        runContentQueue();
        JsonNode workflows = property(pageId, "comalaworkflows");
        // Approving Legal completes In Review, so the page reaches the final Published. isFinal is
        // stored as the text true, and both approvers are kept as approvers of the last final
        // version.
        assertEquals("Published", workflows.get("currentState").asText());
        assertEquals("true", workflows.get("isFinal").asText());
        assertEquals(Set.of(userKey("bob"), userKey("alice")), userKeys(pageId, "comalaworkflowslastfinalversionapprovers"));
        assertEquals(5, property(pageId, "comalaworkflowsglobalmodelversion").get("version").asInt());
    }

    @Test
    void theIndexCacheLivesOnlyWhileAPageIsIndexedUnlessItWasAlreadyThere() throws Exception {
        start(true, null);
        ConfluenceIndexer indexer = host.get(ConfluenceIndexer.class);
        long pageId = createPage("alice", "Indexed", null);
        indexer.reIndex(page(pageId));
        ThreadLocalCache.put("mine", "kept");
        // Reindexing with no cache set up by the caller leaves none behind, so the put right after
        // is dropped.
        assertNull(ThreadLocalCache.get("mine"));

        // When the caller sets the cache up, its entries survive the reindex; dispose in finally
        // keeps it from leaking to later tests on this thread.
        ThreadLocalCache.init();
        try {
            ThreadLocalCache.put("mine", "kept");
            indexer.reIndex(page(pageId));
            assertEquals("kept", ThreadLocalCache.get("mine"));
        } finally {
            ThreadLocalCache.dispose();
        }
    }

    @Test
    void aSpaceAdministratorPopulatesEveryPageOfTheSpaceOverRest() throws Exception {
        start(true, REVIEW);
        List<Long> pageIds = new ArrayList<>();
        host.get(PageManager.class).getPages(space(), true).forEach(page -> pageIds.add(page.getId()));
        // The seeded DOC space holds two pages, and neither is populated yet.
        assertEquals(2, pageIds.size());
        for (long pageId : pageIds) {
            assertNull(property(pageId, "comalaworkflowsglobalmodelversion"));
        }

        // alice's page action redirects with 302 and populates only the first page.
        assertEquals(302, action("alice", "/pages/populatedataextractorinpage.action", "pageId=" + pageIds.get(0)).statusCode());
        assertEquals(5, property(pageIds.get(0), "comalaworkflowsglobalmodelversion").get("version").asInt());
        assertNull(property(pageIds.get(1), "comalaworkflowsglobalmodelversion"));

        // bob is refused by both the form and REST, and an unknown space key gives 400.
        assertEquals(403, action("bob", "/spaces/reportdata/populate.action", "key=DOC").statusCode());
        assertEquals(403, rest("POST", "bob", "/dataextractor/space/DOC/populate", null).statusCode());
        assertEquals(400, rest("POST", "admin", "/dataextractor/space/NONE/populate", null).statusCode());
        HttpResponse<String> started = rest("POST", "admin", "/dataextractor/space/DOC/populate", null);
        assertEquals(200, started.statusCode(), started.body());
        // A started population answers with a non-empty jobId and runs in the background.
        assertTrue(new ObjectMapper().readTree(started.body()).get("jobId").asText().length() > 0);

        // One 20-second deadline covers both pages; if it passes first, the read that follows
        // fails.
        long deadline = System.currentTimeMillis() + 20_000;
        for (long pageId : pageIds) {
            while (property(pageId, "comalaworkflowsglobalmodelversion") == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals("Review", property(pageId, "comalaworkflows").get("workflowName").asText());
        }
    }

    @Test
    void anAdministratorsSearchForPagesNotPopulatedFindsAndPopulatesThem() throws Exception {
        start(true, REVIEW);
        String started = action("admin", "/admin/reportdata/dosearch.action", "").body();
        // The task id is taken from the text of the element that ends in population-task-id".
        Matcher id = Pattern.compile("population-task-id\">([^<]+)<").matcher(started);
        assertTrue(id.find(), started);
        ProgressMeter progress = ((ConfluenceAbstractLongRunningTask) ((HostLongRunningTaskManager) host.get(LongRunningTaskManager.class))
                .getLongRunningTask(id.group(1))).getProgressMeter();
        // Polls up to 200 times every 100 ms, about twenty seconds, until the progress status
        // starts with Populated; it should then report both seeded pages populated and none
        // failed.
        for (int i = 0; i < 200 && !String.valueOf(progress.getStatus()).startsWith("Populated"); i++) {
            Thread.sleep(100);
        }
        assertEquals("Populated 2 of 2 pages; 0 failed.", progress.getStatus());
    }
}
