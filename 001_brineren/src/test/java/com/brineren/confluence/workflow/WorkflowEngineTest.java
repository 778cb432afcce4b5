package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.license.TestLicense;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowService;

import hoststub.Host;
import hoststub.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkflowEngineTest {
    static final String REVIEW = String.join("\n",
            "{workflow:name=Review}",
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

    private Host start(boolean licensed) throws Exception {
        launcher = HostLauncher.start(0, null, started -> {
            if (licensed) {
                started.register(PluginLicenseManager.class, new TestLicense());
            }
        });
        host = launcher.getHost();
        return host;
    }

    @AfterEach
    void stop() {
        launcher.stop();
    }

    private <T> T bean(Class<T> type) {
        return host.getPluginContext().getBean(type);
    }

    private long createPage(String user, String title, String content) throws Exception {
        String form = "spaceKey=DOC&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&content="
                + URLEncoder.encode(content, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/pages/createpage.action"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(303, response.statusCode(), response.body());
        return Long.parseLong(response.body().trim());
    }

    @Test
    void aWorkflowIsDefinedInMarkupAndABadOneGivesItsError() throws Exception {
        start(false);
        WorkflowParser parser = bean(WorkflowParser.class);
        Workflow workflow = parser.parseWorkflow(REVIEW);
        assertNull(workflow.getErrorMessage());
        assertEquals(REVIEW, workflow.toMacro().toString().replaceAll("(?m)^\\s+", "").trim());
        assertEquals("State Nowhere does not exist",
                parser.parseWorkflow("{workflow:name=Bad}{state:A|approved=Nowhere}{state}{workflow}").getErrorMessage());
    }

    @Test
    void withoutLicenceASpaceWorkflowGivesNewPagesNoState() throws Exception {
        start(false);
        bean(WorkflowService.class).loadWorkflow(host.get(SpaceManager.class).getSpace("DOC"), REVIEW);
        long pageId = createPage("alice", "Unlicensed", "text");
        assertNull(bean(StateService.class).getCurrentState(host.get(PageManager.class).getPage(pageId)));
    }

    @Test
    void aSpaceWorkflowMovesAPageThroughItsStates() throws Exception {
        start(true);
        bean(WorkflowService.class).loadWorkflow(host.get(SpaceManager.class).getSpace("DOC"), REVIEW);
        long pageId = createPage("alice", "Specification", "first draft");
        PageManager pageManager = host.get(PageManager.class);
        StateService states = bean(StateService.class);
        Page page = pageManager.getPage(pageId);
        assertEquals("In Review", states.getCurrentState(page).getName());

        UserAccessor users = host.get(UserAccessor.class);
        ApprovalManager approvals = bean(ApprovalManager.class);
        approvals.approvePage(page, "Review", false, "needs work", users.getUserByName("alice"), false, false, false, true);
        assertEquals("Rejected", states.getCurrentState(page).getName());
        assertTrue(states.getStates(page).size() >= 2);
    }
}
