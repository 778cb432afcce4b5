package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.Activity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Three pages of space DOC labelled "report", in the states of a review workflow, behind the paid licence: "Approved
 * page" approved by bob, "Review page" waiting for bob's approval, "Draft page" waiting for bob's task; their workflow
 * content properties are written by the data extractor.
 */
abstract class ReportPagesTest extends HostedPluginTest {
    static final String REVIEW = "{workflow:name=Review}{state:Draft|completed=Review}{task:name=Check links|assignee=bob}{state}"
            + "{state:Review|approved=Approved|rejected=Draft}{approval:Review|preassignedusers=bob}{state}"
            + "{state:Approved|final=true}{state}{workflow}";

    long approved;
    long review;
    long draft;

    void startWithThreePages() throws Exception {
        start(true, REVIEW);
        approved = createPage("alice", "Approved page", "report");
        review = createPage("alice", "Review page", "report");
        draft = createPage("alice", "Draft page", "report");
        signIn("bob");
        completeTask(approved);
        completeTask(review);
        bean(ApprovalManager.class).approvePage(page(approved), "Review", true, "fine", host.get(UserAccessor.class).getUserByName("bob"),
                false, false, false, true);
        signIn("alice");
        for (long pageId : new long[]{approved, review, draft}) {
            bean(DataExtractorManager.class).updateAllContentProperties(page(pageId));
        }
    }

    private void completeTask(long pageId) throws Exception {
        TaskService tasks = bean(TaskService.class);
        tasks.completeTask(page(pageId), ((Activity) tasks.getTasks(page(pageId)).get(0).getTask()).getActivityId(), "done");
    }

    String userKey(String name) {
        return host.get(UserAccessor.class).getUserByName(name).getKey().getStringValue();
    }

    /** a GET of the host as the user, following redirects */
    HttpResponse<String> get(String user, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
