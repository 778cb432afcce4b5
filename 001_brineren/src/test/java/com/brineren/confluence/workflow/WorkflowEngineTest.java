package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.license.TestLicense;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.model.Activity;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.State;

import hoststub.Host;
import hoststub.HostLauncher;
import hoststub.scheduler.HostScheduler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The workflow engine as the host launcher starts it: workflows defined in markup, applied to the pages of a space,
 * moved on by tasks, approvals, edits and timers.
 */
class WorkflowEngineTest {
    static final String REVIEW = String.join("\n",
            "{workflow:name=Review}",
            "{state:Preparation|completed=In Review}",
            "{task:name=Check links|assignee=bob}",
            "{state}",
            "{state:In Review|approved=Published|rejected=Rejected}",
            "{approval:Review}",
            "{state}",
            "{state:Rejected|updated=In Review}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{workflow}");

    private HostLauncher launcher;
    private Host host;

    private void start(boolean licensed, String spaceWorkflow) throws Exception {
        launcher = HostLauncher.start(0, null, started -> {
            if (licensed) {
                started.register(PluginLicenseManager.class, new TestLicense());
            }
        });
        host = launcher.getHost();
        if (spaceWorkflow != null) {
            bean(WorkflowService.class).loadWorkflow(space(), spaceWorkflow);
        }
    }

    @AfterEach
    void stop() {
        AuthenticatedUserThreadLocal.set(null);
        launcher.stop();
    }

    private <T> T bean(Class<T> type) {
        return host.getPluginContext().getBean(type);
    }

    private Space space() {
        return host.get(SpaceManager.class).getSpace("DOC");
    }

    private Page page(long id) {
        return host.get(PageManager.class).getPage(id);
    }

    private String stateOf(long pageId) {
        State state = bean(StateService.class).getCurrentState(page(pageId));
        return state == null ? null : state.getName();
    }

    private void signIn(String user) {
        AuthenticatedUserThreadLocal.set(host.get(UserAccessor.class).getUserByName(user));
    }

    /** a host action over HTTP as the user; answers the page id */
    private long post(String user, String action, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/pages/" + action))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(303, response.statusCode(), response.body());
        return Long.parseLong(response.body().trim());
    }

    private long createPage(String user, String title) throws Exception {
        return post(user, "createpage.action", "spaceKey=DOC&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&content=draft");
    }

    @Test
    void aWorkflowIsDefinedInMarkupAndABadOneGivesItsError() throws Exception {
        start(false, null);
        WorkflowParser parser = bean(WorkflowParser.class);
        Workflow workflow = parser.parseWorkflow(REVIEW);
        assertNull(workflow.getErrorMessage());
        assertEquals(REVIEW, workflow.toMacro().toString().replaceAll("(?m)^\\s+", "").trim());
        assertEquals("State Nowhere does not exist",
                parser.parseWorkflow("{workflow:name=Bad}{state:A|approved=Nowhere}{state}{workflow}").getErrorMessage());
    }

    @Test
    void withoutLicenceASpaceWorkflowGivesNewPagesNoState() throws Exception {
        start(false, REVIEW);
        assertNull(stateOf(createPage("alice", "Unlicensed")));
    }

    @Test
    void aPageMovesThroughItsStatesByTaskApprovalsAndEdits() throws Exception {
        start(true, REVIEW);
        long pageId = createPage("alice", "Specification");
        assertEquals("Preparation", stateOf(pageId));

        signIn("bob");
        TaskService tasks = bean(TaskService.class);
        List<ContentTask> open = tasks.getTasks(page(pageId));
        assertEquals("Check links", open.get(0).getTask().getName());
        tasks.completeTask(page(pageId), ((Activity) open.get(0).getTask()).getActivityId(), "links checked");
        assertEquals("In Review", stateOf(pageId));

        UserAccessor users = host.get(UserAccessor.class);
        ApprovalManager approvals = bean(ApprovalManager.class);
        approvals.approvePage(page(pageId), "Review", false, "needs a summary", users.getUserByName("alice"), false, false, false, true);
        assertEquals("Rejected", stateOf(pageId));

        post("alice", "editpage.action", "pageId=" + pageId + "&content=" + URLEncoder.encode("draft with a summary", StandardCharsets.UTF_8));
        assertEquals("In Review", stateOf(pageId));
        approvals.approvePage(page(pageId), "Review", true, "fine now", users.getUserByName("bob"), false, false, false, true);
        assertEquals("Published", stateOf(pageId));

        List<String> history = bean(StateService.class).getStates(page(pageId)).stream().map(State::getName).collect(Collectors.toList());
        assertEquals(List.of("Preparation", "In Review", "Rejected", "In Review", "Published"), history);
        List<String> comments = Arrays.stream(bean(ApprovalAccessor.class).getApprovalChecks(page(pageId)))
                .flatMap(check -> check.getApprovals().stream()).map(Activity::getComment).collect(Collectors.toList());
        assertEquals(List.of("needs a summary", "fine now"), comments);
    }

    @Test
    void aStateExpiresByItsTimer() throws Exception {
        start(true, "{workflow:name=Timed}{state:Waiting|expired=Expired|duedate=2020-01-01 00:00}{state}{state:Expired}{state}{workflow}");
        long pageId = createPage("alice", "Timed");
        assertEquals("Waiting", stateOf(pageId));
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("workflowExpirationJobConfig"));
        assertEquals("Expired", stateOf(pageId));
        assertEquals("The state expired.", bean(StateService.class).getCurrentState(page(pageId)).getComment());
    }

    @Test
    void onlySpaceAdministratorsMayAddSpaceWorkflows() throws Exception {
        start(true, null);
        WorkflowPermissionManager permissions = bean(WorkflowPermissionManager.class);
        UserAccessor users = host.get(UserAccessor.class);
        assertTrue(permissions.canAddSpaceWorkflows(space(), users.getUserByName("admin")));
        assertFalse(permissions.canAddSpaceWorkflows(space(), users.getUserByName("bob")));
        assertTrue(permissions.canViewWorkflows(space(), users.getUserByName("bob")));
        assertThrows(Exception.class, () -> bean(TaskService.class).completeTask(page(createPage("bob", "No workflow")), "1", "none"));
    }
}
