/*
 * Builds up a page's workflow history: bob completes the task, a rejection is recorded as alice
 * with a note, a comment is added, an edit adds the activity macro, then bob approves. That
 * history is then checked in three places: the activity report page (newest first), the macro
 * rendered on the page with edits hidden, and the CSV export. It also checks the downloadable
 * export, the refusal for an unknown page and the 401 for an unknown user.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.Activity;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A page's workflow activity: the report page, the report macro on the page and the CSV export.
 */
class PageActivityReportTest extends HostedPluginTest {
    /**
     * Preparation goes to In Review when bob's Check links task is completed. In Review goes to
     * Published on approval or to Rejected on rejection, and an update of a Rejected page sends it
     * back to In Review.
     */
    static final String REVIEW = "{workflow:name=Review}{state:Preparation|completed=In Review}{task:name=Check links|assignee=bob}{state}"
            + "{state:In Review|approved=Published|rejected=Rejected}{approval:Review}{state}{state:Rejected|updated=In Review}{state}"
            + "{state:Published|final=true}{state}{workflow}";

    /**
     * Unlike the other tests' helpers, this client follows redirects, so the status and body are
     * those of the final response.
     */
    HttpResponse<String> get(String user, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theActivityOfAPageIsReportedOnItsPageInItsMacroAndInItsCsv() throws Exception {
        start(true, REVIEW);
        long pageId = createPage("alice", "Specification", null);
        signIn("bob");
        TaskService tasks = bean(TaskService.class);
        // The page's first task is Check links, and completeTask needs that task's activity id.
        tasks.completeTask(page(pageId), ((Activity) tasks.getTasks(page(pageId)).get(0).getTask()).getActivityId(), "links checked");
        UserAccessor users = host.get(UserAccessor.class);
        // false records a rejection of the Review approval with this note, given as alice.
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", false, "needs a summary", users.getUserByName("alice"), false, false, false, true);
        host.get(CommentManager.class).addCommentToObject(page(pageId), null, "Summary added below");
        // The edit adds the pageactivity macro with hideEdits=true, so the rendered macro must
        // show approvals but no modification rows.
        edit("alice", pageId, "draft with a summary\n\n{pageactivity:hideEdits=true}");
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, "fine now", users.getUserByName("bob"), false, false, false, true);

        String report = get("alice", "/pages/pageactivity.action?pageId=" + pageId).body();
        assertTrue(report.contains("needs a summary") && report.contains("fine now") && report.contains("Summary added below"), report);
        assertTrue(report.contains("data-activity=\"modification\"") && report.contains("data-activity=\"completion\""), report);
        // The later approval note comes before the earlier rejection note, so the report lists
        // newest first.
        assertTrue(report.indexOf("fine now") < report.indexOf("needs a summary"), "newest first: " + report);

        String macro = get("alice", "/pages/viewpage.action?pageId=" + pageId).body();
        assertTrue(macro.contains("class=\"workflow-activity-report") && macro.contains("data-activity=\"approval\""), macro);
        assertTrue(!macro.contains("data-activity=\"modification\""), "edits hidden: " + macro);

        String csv = get("alice", "/pages/exportpageactivity.action?type=csvtext&pageId=" + pageId).body();
        // The CSV names the rejection and its note, the page version as 'v2, the completed task
        // and the comment.
        assertTrue(csv.contains("Approval Review rejected") && csv.contains("needs a summary") && csv.contains("'v2,"), csv);
        assertTrue(csv.contains("Task 'Check links' completed") && csv.contains("Commented"), csv);
        // Without a type, the export answers with a link under /download/temp/ instead of the CSV
        // text.
        String download = get("alice", "/pages/exportpageactivity.action?pageId=" + pageId).body();
        assertTrue(download.contains("/download/temp/"), download);
        // A page id that matches no page cannot be exported, and a user the host does not know
        // gets 401.
        assertTrue(get("alice", "/pages/exportpageactivity.action?pageId=999999").body().contains("cannot be exported"));
        assertEquals(401, get("nobody", "/pages/pageactivity.action?pageId=" + pageId).statusCode());
    }
}
