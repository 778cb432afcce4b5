/*
 * Runs workflow triggers end to end and checks their action macros. Each test starts the licensed
 * hosted plugin with workflow markup, creates pages or adds labels over HTTP as a given user, then
 * reads state, labels, restrictions, comments, mail and rendered pages back from the host stubs.
 * Jobs stopped by holdJob run only when runJob calls them, so a test can assert what waits in the
 * mail queue or the persistent queue before running it, then assert again afterwards. Other cases
 * cover actions after leading text, a trigger loop cut off by the watchdog, and a failing action
 * that stops the actions after it.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import hoststub.content.HostCommentManager;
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
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Workflow triggers running the action macros, at once or through the persistent queue, behind the paid licence.
 */
class WorkflowActionMacrosTest extends HostedPluginTest {
    /**
     * Persistent queue job. Queued triggers and child-page actions wait on it, as the children and
     * setter tests show.
     */
    private static final JobId QUEUE_JOB = JobId.of("workflowsPersistentQueueJobConfig");
    /**
     * Shared states: Review carries one approval; approving moves to the final Published state and
     * rejecting to Rejected.
     */
    private static final String STATES = String.join("\n",
            "{state:Review|approved=Published|rejected=Rejected}",
            "{approval:Review}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{state:Rejected}",
            "{state}");

    /**
     * Returns null when the page has no current workflow state.
     */
    private String stateOf(long pageId) {
        State state = bean(StateService.class).getCurrentState(page(pageId));
        return state == null ? null : state.getName();
    }

    private List<String> labelsOf(long pageId) {
        return page(pageId).getLabels().stream().map(Label::getName).collect(Collectors.toList());
    }

    /**
     * Returns an empty list when the page has no permission set of that type. Otherwise it
     * excludes nothing, renders each permission as text and sorts the results, so assertions don't
     * depend on the order of the set.
     */
    private List<String> restrictionsOf(long pageId, String type) {
        ContentPermissionSet set = page(pageId).getContentPermissionSet(type);
        return set == null ? List.of() : set.getAllExcept(List.of()).stream().map(ContentPermission::toString).sorted().collect(Collectors.toList());
    }

    private List<Comment> commentsOf(long pageId) {
        // The cast reaches the stub's per-page comment listing.
        return ((HostCommentManager) host.get(CommentManager.class)).getComments(page(pageId));
    }

    /**
     * Logs in with basic auth using the user name as the password. It fails the test on any status
     * but 200, so callers only ever see a rendered body.
     */
    private String view(String user, long pageId) throws Exception {
        HttpResponse<String> view = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(host.getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, view.statusCode());
        return view.body();
    }

    /** the job's timer is stopped, so only the test runs it */
    private void holdJob(JobId jobId) {
        host.get(ScheduledJobManager.class).disable(jobId);
    }

    private void runJob(JobId jobId) {
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(jobId);
    }

    @Test
    void triggersRunEachActionMacroWhenTheirEventFires() throws Exception {
        // Prepare has a task whose completion leads to Review. One pagecreated trigger adds three
        // restrictions. Another completes the task and approves Review. A labeladded trigger
        // removes "draft" when "keep" is present. Approval then removes bob's view restriction,
        // comments and emails bob.
        start(true, String.join("\n",
                "{workflow:name=Actions}",
                "{state:Prepare|completed=Review}",
                "{task:name=Check links}",
                "{state}",
                STATES,
                "{trigger:pagecreated}{add-restriction:type=Edit|user=alice}{add-restriction:type=View|user=alice}"
                        + "{add-restriction:type=View|user=bob}{trigger}",
                "{trigger:pagecreated}{complete-task:Check links|comment=checked}{approve-page:Review|comment=fine}{trigger}",
                "{trigger:labeladded|haslabel=keep}{remove-label:draft}{trigger}",
                "{trigger:pageapproved}{remove-restriction:type=View|user=bob}{add-comment}Approved: @pagetitle@{add-comment}"
                        + "{send-email:user=bob|subject=Approved @pagetitle@}The page @pagetitle@ is approved.{send-email}{trigger}",
                "{workflow}"));
        // Holds the mail queue so the outbox stays empty until the test runs the job.
        holdJob(HostMailServerManager.MAIL_QUEUE_JOB);
        // The page is created with both "draft" and "keep", so the labeladded trigger's
        // haslabel=keep condition matches.
        long pageId = createPage("alice", "Guide", "draft,keep");

        // Traced: Prepare, then completing Check links gives Review, then approve-page on Review
        // gives Published.
        assertEquals("Published", stateOf(pageId));
        // "draft" was removed by the labeladded trigger; "keep" stays.
        assertEquals(List.of("keep"), labelsOf(pageId));
        assertEquals(List.of("Edit user alice"), restrictionsOf(pageId, "Edit"));
        // Bob's view restriction was added on creation and removed by the pageapproved trigger,
        // leaving only alice.
        assertEquals(List.of("View user alice"), restrictionsOf(pageId, "View"));
        List<Comment> comments = commentsOf(pageId);
        assertEquals(1, comments.size());
        // @pagetitle@ is replaced by the page title "Guide" in the comment body.
        assertTrue(comments.get(0).getBodyAsString().contains("Approved: Guide"), comments.get(0).getBodyAsString());
        assertEquals("alice", comments.get(0).getCreator().getName());

        HostMailServerManager mail = (HostMailServerManager) host.get(MailServerManager.class);
        // Nothing is sent yet because the mail queue job is held.
        assertTrue(mail.getOutbox().getMessages().isEmpty(), "mail waits in the mail queue");
        runJob(HostMailServerManager.MAIL_QUEUE_JOB);
        List<Email> sent = mail.getOutbox().getMessagesTo("bob@example.com");
        assertEquals(1, sent.size());
        assertEquals("Approved Guide", sent.get(0).getSubject());
        assertEquals("text/html", sent.get(0).getMimeType());
        // The sender name is alice's full name, as she created the page that fired the trigger.
        assertEquals("Alice Author", sent.get(0).getFromName());
        assertTrue(sent.get(0).getBody().contains("The page Guide is approved."), sent.get(0).getBody());
    }

    @Test
    void queuedTriggersAndChildActionsRunWhenTheQueueJobRuns() throws Exception {
        // Adding "publish" fires a queued trigger that approves the children and removes their
        // "draft" label. Adding "reject" fires a trigger without queue=true that rejects the
        // children.
        start(true, String.join("\n",
                "{workflow:name=Children}",
                STATES,
                "{trigger:labeladded|haslabel=publish|queue=true}{approve-children:Review}{remove-label:draft|children=true}{trigger}",
                "{trigger:labeladded|haslabel=reject}{reject-children:Review|comment=not yet}{trigger}",
                "{workflow}"));
        holdJob(QUEUE_JOB);
        long first = createPage("alice", "First", null);
        // Posting to createpage.action with parentPageId makes a child; the helper returns the new
        // page id. Only the first child carries "draft".
        long firstChild = post("alice", "createpage.action", "spaceKey=DOC&title=First+child&content=x&labels=draft&parentPageId=" + first);
        long second = createPage("alice", "Second", null);
        long secondChild = post("alice", "createpage.action", "spaceKey=DOC&title=Second+child&content=x&parentPageId=" + second);

        post("alice", "labels.action", "pageId=" + first + "&labels=publish");
        post("alice", "labels.action", "pageId=" + second + "&labels=reject");
        // Both children are still in Review even though the reject trigger was not queued, so
        // child actions also wait for the queue job.
        assertEquals("Review", stateOf(firstChild));
        assertEquals("Review", stateOf(secondChild));
        assertEquals(List.of("draft"), labelsOf(firstChild));

        // One run of the queue job applies the waiting actions on both children.
        runJob(QUEUE_JOB);
        assertEquals("Published", stateOf(firstChild));
        assertEquals(List.of(), labelsOf(firstChild));
        assertEquals("Rejected", stateOf(secondChild));
        // The parents keep Review: the children actions touched only the child pages.
        assertEquals("Review", stateOf(first));
        assertEquals("Review", stateOf(second));
    }

    @Test
    void triggersSetLabelsAMetadataValueAndAMessageForTheUserWhoseActionFiredThem() throws Exception {
        // Owner is a workflow parameter. The trigger sets it to @user@, then builds a message that
        // reads it back as @Owner@.
        start(true, String.join("\n",
                "{workflow:name=Setters}",
                "{workflowparameter:Owner}{workflowparameter}",
                "{state:Draft}",
                "{state}",
                "{trigger:labeladded|haslabel=ready}{set-label:checked}{set-label:draft|children=true}{set-metadata:Owner}@user@{set-metadata}"
                        + "{set-message}@pagetitle@ is owned by @Owner@{set-message}{trigger}",
                "{workflow}"));
        holdJob(QUEUE_JOB);
        long pageId = createPage("alice", "Guide", null);
        long child = post("alice", "createpage.action", "spaceKey=DOC&title=Child&content=x&parentPageId=" + pageId);

        // Bob adds the label, so @user@ resolves to bob and the message is meant for bob.
        post("bob", "labels.action", "pageId=" + pageId + "&labels=ready");
        // "checked" is set at once. The list is sorted because label order is not fixed.
        assertEquals(List.of("checked", "ready"), labelsOf(pageId).stream().sorted().toList());
        // The children=true label waits for the queue job.
        assertEquals(List.of(), labelsOf(child));
        runJob(QUEUE_JOB);
        assertEquals(List.of("draft"), labelsOf(child));
        // Bob sees the message in a paragraph, with the title and the owner filled in.
        assertTrue(view("bob", pageId).contains("<p>Guide is owned by bob</p>"), view("bob", pageId));
        // Alice did not fire the trigger, so her view of the page lacks the message.
        assertFalse(view("alice", pageId).contains("is owned by"));
    }

    @Test
    void anActionThatStartsWithTextStillRunsItsMacros() throws Exception {
        // The trigger body begins with plain text before the set-label macro; the macro must still
        // run.
        start(true, String.join("\n",
                "{workflow:name=Text}",
                "{state:Draft}",
                "{state}",
                "{trigger:labeladded|haslabel=ready}Checked: {set-label:checked}{trigger}",
                "{workflow}"));
        long pageId = createPage("alice", "Guide", null);
        post("bob", "labels.action", "pageId=" + pageId + "&labels=ready");
        assertEquals(List.of("checked", "ready"), labelsOf(pageId).stream().sorted().toList());
    }

    @Test
    void aTriggerLoopIsStoppedByTheWatchdog() throws Exception {
        // pagecreated raises the event "again", whose own trigger raises "again" once more, so
        // without the watchdog the comments would never stop.
        start(true, String.join("\n",
                "{workflow:name=Loop}",
                "{trigger:pagecreated|newevent=again}{add-comment}first{add-comment}{trigger}",
                "{trigger:again|newevent=again}{add-comment}again{add-comment}{trigger}",
                "{workflow}"));
        long pageId = createPage("alice", "Loop", null);
        // the watchdog allows 50 actions per user and page within its threshold; the 51st stops the loop
        assertEquals(50, commentsOf(pageId).size());
    }

    @Test
    void aFailedActionStopsTheLaterActionsAndShowsOnThePage() throws Exception {
        // The first action names an unknown user and fails, so the add-restriction after it must
        // not run.
        start(true, String.join("\n",
                "{workflow:name=Failing}",
                "{trigger:pagecreated}{remove-restriction:type=Edit|user=nobody}{add-restriction:type=Edit|user=bob}{trigger}",
                "{workflow}"));
        long pageId = post("alice", "docreatepage.action", "spaceKey=DOC&title=Failing&content=x");
        // No edit restriction for bob exists, which shows the later action was skipped.
        assertEquals(List.of(), restrictionsOf(pageId, "Edit"));

        // The failure is shown to a later viewer, bob, as an error message box carrying the
        // action's error text.
        String view = view("bob", pageId);
        assertTrue(view.contains("aui-message-error"), view);
        assertTrue(view.contains("Workflow error: Unknown users: nobody"), view);
    }
}
