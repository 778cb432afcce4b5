/*
 * Checks the plugin's notifications end to end through the hosted plugin: the admin settings
 * screen, e-mail and Slack notices for approvals, expired states and tasks, the send-slack-user
 * action of a trigger, and in-app notices. Mail is read from the host's outbox after its mail
 * queue job runs, Slack traffic from the events the installed Slack app received, and in-app
 * notices from the host's notification service. Tests install the Slack app only when they need
 * it, so the order of installSlackApp and page creation decides which notices can reach Slack.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.PageTaskManager;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.TaskService;

import hoststub.mail.HostMailServerManager;
import hoststub.mywork.HostNotificationService;
import hoststub.plugin.HostPluginAccessor;
import hoststub.scheduler.HostScheduler;
import hoststub.slack.HostSlackApp;
import hoststub.watch.HostNotificationManager;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Notifications as the host launcher starts the plugin behind the paid licence: the global settings screen, e-mail
 * and Slack notices of approvals, expired states and tasks, the send-slack-user action macro, and in-app notices.
 */
class NotificationsTest extends HostedPluginTest {

    /**
     * The Slack app of the current test, kept so its received events can be read; it is null until
     * installSlackApp runs.
     */
    private HostSlackApp slack;

    private void installSlackApp() {
        slack = HostSlackApp.install((HostPluginAccessor) host.get(PluginAccessor.class), host.get(EventPublisher.class));
    }

    private ConfluenceUser user(String name) {
        return host.get(UserAccessor.class).getUserByName(name);
    }

    /**
     * The user's key as a string, the form in which Slack events name their recipients in the
     * "users" property.
     */
    private String key(String name) {
        return user(name).getKey().getStringValue();
    }

    /**
     * Runs a scheduled job at once through the host's scheduler instead of waiting for its
     * schedule.
     */
    private void runJob(JobId job) {
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(job);
    }

    /**
     * Runs the mail queue job first so that queued mail reaches the outbox, then returns the
     * subjects of all messages ever sent to the user's address. Reading does not empty the outbox,
     * which is why alice still has her single approval mail in the last check of the approver
     * test.
     */
    private List<String> mailTo(String user) {
        runJob(HostMailServerManager.MAIL_QUEUE_JOB);
        return ((HostMailServerManager) host.get(MailServerManager.class)).getOutbox().getMessagesTo(user + "@example.com")
                .stream().map(Email::getSubject).collect(Collectors.toList());
    }

    /** an action of the host (GET without a form, else POST) as the user */
    private HttpResponse<String> action(String user, String path, String form) throws Exception {
        // Same as the other tests' helper: the password is the user name, and a non-null form,
        // already URL-encoded, turns the request into a POST.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theSettingsScreenSavesTheTypesOfTheEditionOnlyWhenConfirmed() throws Exception {
        start(true, null);
        WorkflowNotificationConfigManager config = bean(WorkflowNotificationConfigManager.class);
        // The edit screen is for administrators only; alice gets 403.
        assertEquals(403, action("alice", "/admin/editworkflownotifications.action", null).statusCode());
        String edit = action("admin", "/admin/editworkflownotifications.action", null).body();
        assertTrue(edit.contains("name=\"taskPageWatcher\""), edit);
        // With no Slack app installed the screen offers no Slack setting.
        assertFalse(edit.contains("name=\"slackNotification\""), edit);

        // A save without confirm=true changes nothing, so approval assignment mails, which this
        // check shows enabled, stay on.
        action("admin", "/admin/saveworkflownotifications.action", "readConfirmation=true");
        assertTrue(config.isNotificationEnabled(NotificationType.APPROVAL_ASSIGNMENT));

        config.setNotificationConfig(NotificationType.SLACK_NOTIFICATION, false);
        // A confirmed save turns on each type listed in the form and off each type left out, so
        // approval assignment and task page watcher become disabled.
        action("admin", "/admin/saveworkflownotifications.action", "confirm=true&readConfirmation=true&stateExpired=true&taskAssigned=true"
                + "&slackNotification=true");
        assertFalse(config.isNotificationEnabled(NotificationType.APPROVAL_ASSIGNMENT));
        assertTrue(config.isNotificationEnabled(NotificationType.READ_CONFIRMATION));
        assertTrue(config.isNotificationEnabled(NotificationType.STATE_EXPIRED));
        assertTrue(config.isNotificationEnabled(NotificationType.TASK_ASSIGNMENT));
        assertFalse(config.isNotificationEnabled(NotificationType.TASK_PAGEWATCHER));
        // Slack was switched off directly before the save; since no Slack app is installed, the
        // submitted slackNotification=true is ignored.
        assertFalse(config.isNotificationEnabled(NotificationType.SLACK_NOTIFICATION), "no Slack app: the Slack setting stays");
        String view = action("admin", "/admin/workflownotifications.action", null).body();
        assertTrue(view.contains("<tr id=\"notification-approvalAssigned\"><td>E-mail approvers when they are assigned</td><td>Disabled</td>"), view);
    }

    @Test
    void anAssignedApproverAndTheWatchersOfAnExpiredStateAreNotifiedAsTheSettingsAllow() throws Exception {
        // The Review state's due date is already past, so the expiration job can expire it at
        // once; its Legal approval allows assignment.
        start(true, "{workflow:name=Notify}{state:Review|approved=Done|expired=Expired|duedate=2020-01-01 00:00}"
                + "{approval:Legal|assignable=true}{state}{state:Expired}{state}{state:Done|final=true}{state}{workflow}");
        installSlackApp();
        long pageId = createPage("alice", "Contract", null);
        ((HostNotificationManager) host.get(NotificationManager.class)).watchContent(user("bob"), page(pageId));
        signIn("admin");
        ApprovalManager approvals = bean(ApprovalManager.class);
        // The assignment is done as admin and names alice as approver with the comment "please
        // check"; the comment appears in her mail as a workflow-email-note paragraph.
        approvals.assignApproval(page(pageId), bean(WorkflowAccessor.class).getPageWorkflows(page(pageId)), "Legal", user("alice"),
                null, "please check", null);
        assertEquals(List.of("You are an approver of Legal on Contract"), mailTo("alice"));
        String mail = ((HostMailServerManager) host.get(MailServerManager.class)).getOutbox().getMessagesTo("alice@example.com").get(0).getBody();
        assertTrue(mail.contains("<p class=\"workflow-email-note\">please check</p>"), mail);
        assertEquals(1, slack.getReceived().size());
        Properties event = slack.getReceived().get(0);
        assertEquals("com.brineren.confluence.SlackUserMessageRequested", event.getProperty("_emitter"));
        assertEquals(key("alice"), event.getProperty("users"));
        assertEquals(String.valueOf(pageId), event.getProperty("page_id"));
        // The one Slack event is addressed to alice's key and to the page, and its message links
        // the approval in Slack's <url|text> form, hence the "|Legal>" check.
        assertTrue(event.getProperty("message").contains("|Legal>"), event.getProperty("message"));

        // With approval assignment notices off, assigning bob sends no mail and no Slack event;
        // the Slack count stays at 1.
        bean(WorkflowNotificationConfigManager.class).setNotificationConfig(NotificationType.APPROVAL_ASSIGNMENT, false);
        approvals.assignApproval(page(pageId), bean(WorkflowAccessor.class).getPageWorkflows(page(pageId)), "Legal", user("bob"),
                null, null, null);
        assertEquals(List.of(), mailTo("bob"));
        assertEquals(1, slack.getReceived().size());

        // The expiration job sends the watcher bob the expired-state mail and the second Slack
        // event, while alice, who watches nothing, receives no more mail.
        runJob(JobId.of("workflowExpirationJobConfig"));
        assertEquals(List.of("The state Review of Contract has expired"), mailTo("bob"));
        assertEquals(key("bob"), slack.getReceived().get(1).getProperty("users"));
        assertEquals(List.of("You are an approver of Legal on Contract"), mailTo("alice"), "alice watches nothing");
    }

    @Test
    void theSendSlackUserActionReachesTheSlackAppOnlyWhereSlackIsOn() throws Exception {
        // The pagecreated trigger holds two send-slack-user actions: one to reviewers and @here
        // with a subject naming the page title, and one to the user nobody.
        start(true, "{workflow:name=Slack}{state:Draft}{state}"
                + "{trigger:pagecreated}{send-slack-user:user=reviewers,@here|subject=Review @pagetitle@}Please review [the page|http://x/p]"
                + "{send-slack-user}{send-slack-user:user=nobody}Lost{send-slack-user}{trigger}{workflow}");
        // This page is created before the Slack app exists, so it yields no event; the count below
        // comes only from Guide.
        createPage("alice", "Before the app", null);
        installSlackApp();
        long pageId = createPage("alice", "Guide", null);
        // Of the two actions only one event arrives, sent to bob alone, so the action to nobody
        // sends nothing.
        assertEquals(1, slack.getReceived().size());
        Properties event = slack.getReceived().get(0);
        assertEquals(key("bob"), event.getProperty("users"));
        assertEquals(String.valueOf(pageId), event.getProperty("page_id"));
        assertEquals("user_v1", event.getProperty("payload_version"));
        assertTrue(event.getProperty("message").contains("\"text\":\"Review Guide\""), event.getProperty("message"));
        assertTrue(event.getProperty("message").contains("Please review <http://x/p|the page>"), event.getProperty("message"));

        // With the Slack setting off, a newly created page sends nothing further.
        bean(WorkflowNotificationConfigManager.class).setNotificationConfig(NotificationType.SLACK_NOTIFICATION, false);
        createPage("alice", "Quiet", null);
        assertEquals(1, slack.getReceived().size());
    }

    @Test
    void anAssigneeGetsAnInAppNoticeAndWatchersWhoKeepTheSettingGetTheOthers() throws Exception {
        start(true, "{workflow:name=Tasks}{state:Work|completed=Done}{task:name=Check links}{state}{state:Done}{state}{workflow}");
        long pageId = createPage("alice", "Checklist", null);
        HostNotificationManager watches = (HostNotificationManager) host.get(NotificationManager.class);
        watches.watchContent(user("admin"), page(pageId));
        watches.watchContent(user("alice"), page(pageId));
        // An empty settings form switches off alice's notices for watched pages, as her settings
        // view then shows.
        assertEquals(200, action("alice", "/users/updateworkflowsettings.action", "").statusCode());
        assertTrue(action("alice", "/users/workflowsettings.action", null).body().contains("watched pages: Disabled"));

        PageState state = bean(StateAccessor.class).getLatestState(page(pageId));
        PageTask task = state.getPageTasks().getTasks().get(0);
        // Admin assigns the page's first task to bob; bob gets one in-app notice for the task,
        // with the assigned action and the task title, plus one mail.
        bean(PageTaskManager.class).assignTask(page(pageId), state, task, new Assignment("admin", new Date(), "bob", null, null, null));
        HostNotificationService inApp = (HostNotificationService) host.get(NotificationService.class);
        List<Notification> bobs = inApp.getNotifications("bob");
        assertEquals(1, bobs.size());
        assertEquals("task", bobs.get(0).getEntity());
        assertEquals("assigned", bobs.get(0).getAction());
        assertEquals("Check links", bobs.get(0).getItemTitle());
        assertEquals(List.of("The task Check links is assigned to Bob Reviewer"), mailTo("bob"));

        signIn("admin");
        bean(TaskService.class).completeTask(page(pageId), task.getActivityId(), "done");
        // After admin completes the task, admin, who watches the page, gets the completed and
        // changed notices in that order, while alice gets none because of her setting.
        assertEquals(List.of("completed", "changed"), inApp.getNotifications("admin").stream().map(Notification::getAction).collect(Collectors.toList()));
        assertEquals(List.of(), inApp.getNotifications("alice"));
    }

    @Test
    void aTaskAssignedInTheMarkupNotifiesItsAssigneeOnEveryChannel() throws Exception {
        // The assignee is given in the markup, so creating the page assigns the task to bob
        // without any further call.
        start(true, "{workflow:name=Order}{state:Buy}{task:name=Order laptop|assignee=bob}{state}{workflow}");
        installSlackApp();
        createPage("alice", "Laptop", null);
        List<Notification> bobs = ((HostNotificationService) host.get(NotificationService.class)).getNotifications("bob");
        assertEquals(List.of("assigned Order laptop"), bobs.stream().map(n -> n.getAction() + " " + n.getItemTitle()).collect(Collectors.toList()));
        assertEquals(List.of("The task Order laptop is assigned to Bob Reviewer"), mailTo("bob"));
        // Creating the page sends bob one in-app notice and one mail, and the single Slack
        // recipient of all events is bob.
        assertEquals(List.of(key("bob")), slack.getReceived().stream().map(event -> event.getProperty("users")).collect(Collectors.toList()));
    }
}
