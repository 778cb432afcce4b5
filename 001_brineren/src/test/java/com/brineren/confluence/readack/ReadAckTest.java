/*
 * Exercises read confirmations end to end on the started plugin. The PUBLISH workflow asks alice
 * and bob to confirm in its final state, so approving a page opens a round of pending readers.
 * Confirmations, reader changes, due dates, suppression and removal go through the plugin's REST
 * module. The overdue job and the mail queue job are run on demand through the host scheduler.
 * Results are read back from the record accessor, the mail outbox, the activity list, the content
 * property and the reader's profile page.
 */
package com.brineren.confluence.readack;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.dataextractor.ReadAckPropertyExtractor;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;

import hoststub.content.HostPageManager;
import hoststub.mail.HostMailServerManager;
import hoststub.scheduler.HostScheduler;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Read confirmations as the host launcher starts the plugin: asked in a workflow's final state or on a page alone,
 * confirmed and managed over REST, overdue by the scheduled job, listed on the reader's profile.
 */
class ReadAckTest extends HostedPluginTest {
    /**
     * The due date is in the past, so any reader still pending in Published is overdue when the
     * overdue job runs.
     */
    static final String PUBLISH = String.join("\n",
            "{workflow:name=Publish}",
            "{state:Review|approved=Published}",
            "{approval:Review}",
            "{state}",
            "{state:Published|final=true}",
            "{read-ack:user=alice,bob|duedate=2020-01-01 00:00}",
            "{state}",
            "{workflow}");

    /** the status of each reader of the page's current round */
    private Map<String, ReadAckStatusType.UserStatusType> readers(long pageId) {
        // The criteria set only the page id; the filter then keeps records with no closed
        // timestamp as the open round. toMap throws on a duplicate user name, so each user must
        // appear at most once among open records.
        ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
        criteria.setPageId(pageId);
        UserAccessor users = host.get(UserAccessor.class);
        return bean(ReadAckRecordAccessor.class).search(criteria).stream().filter(record -> record.getClosedTimestamp() == null)
                .collect(Collectors.toMap(record -> users.getUserByKey(new UserKey(record.getUserKey())).getName(), BaseReadAckRecord::getStatus));
    }

    private void runJob(JobId job) {
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(job);
    }

    /**
     * Flushes the host's mail queue first, so the list holds every subject sent to the user so
     * far, not only new ones.
     */
    private List<String> mailTo(String user) {
        runJob(HostMailServerManager.MAIL_QUEUE_JOB);
        return ((HostMailServerManager) host.get(MailServerManager.class)).getOutbox().getMessagesTo(user + "@example.com")
                .stream().map(Email::getSubject).collect(Collectors.toList());
    }

    /** the user's profile page of pending read confirmations */
    private String pendingReadAcks(String user) throws Exception {
        // Basic credentials use the user name as password, as for the seeded users.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/users/pendingreadacks.action"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A non-200 answer fails the test here, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void theFinalStateAsksItsReadersOneConfirmsAndTheJobRemindsTheOther() throws Exception {
        start(true, PUBLISH);
        long pageId = createPage("admin", "Policy", null);
        // No records before approval, because the page starts in Review and only Published asks
        // for confirmation.
        assertEquals(Map.of(), readers(pageId));
        UserAccessor users = host.get(UserAccessor.class);
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, "ok", users.getUserByName("admin"), false, false, false, true);
        // Approval moves the page into Published, which opens one pending record for each listed
        // reader.
        assertEquals(Map.of("alice", ReadAckStatusType.UserStatusType.PENDING, "bob", ReadAckStatusType.UserStatusType.PENDING), readers(pageId));
        assertEquals(List.of("Please confirm that you have read Policy"), mailTo("bob"));

        HttpResponse<String> confirmed = rest("PUT", "alice", "/readack/" + pageId, null);
        assertEquals(200, confirmed.statusCode(), confirmed.body());
        // After alice confirms, the counts show one confirmed and one pending reader.
        assertTrue(confirmed.body().contains("\"pendingUsers\":1") && confirmed.body().contains("\"ackUsers\":1"), confirmed.body());
        // admin is not a reader of this round, so a confirmation from admin is refused with 400.
        assertEquals(400, rest("PUT", "admin", "/readack/" + pageId, null).statusCode());

        runJob(JobId.of("overdueReadAckJobConfig"));
        // The overdue job marks the page overdue because bob is still pending past the due date.
        assertTrue(rest("GET", "admin", "/readack/" + pageId, null).body().contains("\"pageStatus\":\"overdue\""));
        // Only bob, still pending, gets the overdue mail; alice, who confirmed, has only the
        // request.
        assertEquals(List.of("Please confirm that you have read Policy", "Your read confirmation of Policy is overdue"), mailTo("bob"));
        assertEquals(List.of("Please confirm that you have read Policy"), mailTo("alice"));

        // bob's profile links the page, while alice, with nothing pending, sees the empty marker.
        assertTrue(pendingReadAcks("bob").contains(">Policy</a>"));
        assertTrue(pendingReadAcks("alice").contains("id=\"no-pending-read-acks\""));
    }

    @Test
    void aPageReadConfirmationIsManagedOverRest() throws Exception {
        start(true, null);
        // No workflow here: the page-level read confirmation is created directly over REST.
        long pageId = createPage("alice", "Guide", null);
        // 204 means the page has no read confirmation yet.
        assertEquals(204, rest("GET", "alice", "/readack/" + pageId, null).statusCode());
        assertEquals(200, rest("POST", "alice", "/readack/pageReadAck/" + pageId, "{}").statusCode());
        // A second create on the same page is refused with 403.
        assertEquals(403, rest("POST", "alice", "/readack/pageReadAck/" + pageId, "{}").statusCode());

        HttpResponse<String> updated = rest("POST", "alice", "/readack/" + pageId + "/readers/update", "{\"addedUsers\":[\"bob\",\"admin\"]}");
        assertEquals(202, updated.statusCode(), updated.body());
        // A name that is no user is refused with 400.
        assertEquals(400, rest("POST", "alice", "/readack/" + pageId + "/readers/update", "{\"addedUsers\":[\"nobody\"]}").statusCode());
        rest("POST", "alice", "/readack/" + pageId + "/readers/update", "{\"removedUsers\":[\"admin\"]}");
        // admin was added and then removed, leaving bob as the only reader; alice, who set it up,
        // is not a reader.
        assertEquals(Map.of("bob", ReadAckStatusType.UserStatusType.PENDING), readers(pageId));

        // the last pending reader confirms: the read confirmation is complete and its activity recorded
        assertTrue(rest("PUT", "bob", "/readack/" + pageId, null).body().contains("\"pageStatus\":\"acknowledged\""));
        // The first activity entry records the ACKNOWLEDGED status.
        assertEquals(ReadAckStatusType.PageStatusType.ACKNOWLEDGED, bean(ReadAckActivityManager.class).getReadAckActivities(page(pageId)).get(0).status);

        HttpResponse<String> due = rest("PUT", "alice", "/readack/" + pageId + "/duedate/update", "{\"dueDate\":\"2 days\"}");
        assertEquals(202, due.statusCode(), due.body());
        // The due date comes back in milliseconds; "2 days" must land within a minute of now plus
        // 2 × 86,400,000 ms.
        long dueDate = Long.parseLong(due.body().replaceAll(".*\"dueDate\":(\\d+).*", "$1"));
        assertTrue(Math.abs(dueDate - System.currentTimeMillis() - 2 * 86_400_000L) < 60_000);

        // Suppression answers 201 when turned on, 304 when it is already on and 204 when turned
        // off.
        assertEquals(201, rest("PUT", "alice", "/readack/suppress/" + pageId + "?enabled=true", null).statusCode());
        assertEquals(304, rest("PUT", "alice", "/readack/suppress/" + pageId + "?enabled=true", null).statusCode());
        assertEquals(204, rest("PUT", "alice", "/readack/suppress/" + pageId + "?enabled=false", null).statusCode());

        // asked again, bob is pending in a new round
        assertEquals(200, rest("POST", "alice", "/readack/" + pageId + "/readers/request", null).statusCode());
        // Only one bob entry passes the open-record filter, so his acknowledged record from the
        // earlier round must be closed; an open duplicate would make toMap throw.
        assertEquals(Map.of("bob", ReadAckStatusType.UserStatusType.PENDING), readers(pageId));

        // Deleting removes the read confirmation entirely: the GET is back to 204 and no open
        // records remain.
        assertEquals(200, rest("DELETE", "alice", "/readack/pageReadAck/" + pageId, null).statusCode());
        assertEquals(204, rest("GET", "alice", "/readack/" + pageId, null).statusCode());
        assertEquals(Map.of(), readers(pageId));
        // no such page: the endpoints' own answer
        assertEquals(400, rest("POST", "alice", "/readack/pageReadAck/999", "{}").statusCode());
        assertEquals(400, rest("DELETE", "alice", "/readack/pageReadAck/999", null).statusCode());
    }

    @Test
    void theContentPropertyShowsTheStatusAndRemovingThePageRemovesTheRecords() throws Exception {
        start(true, PUBLISH);
        long pageId = createPage("admin", "Handbook", null);
        signIn("admin");
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, "ok", host.get(UserAccessor.class).getUserByName("admin"), false, false, false, true);
        // The pending count is 2 because neither reader has confirmed; the due date is the
        // workflow's own, written with seconds.
        assertEquals("{\"readAckStatus\":\"pending\",\"ackUsers\":0,\"pendingUsers\":2,\"readAckDueDate\":\"2020-01-01 00:00:00\"}",
                bean(ReadAckPropertyExtractor.class).getJsonOf(page(pageId)));

        ((HostPageManager) host.get(PageManager.class)).removePage(page(pageId));
        ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
        criteria.setPageId(pageId);
        // Removing the page through the host leaves no records for it, open or closed, as this
        // unfiltered search shows.
        assertEquals(List.of(), bean(ReadAckRecordAccessor.class).search(criteria));
    }
}
