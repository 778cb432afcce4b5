/*
 * Exercises the plugin's page workflow builder, workflow-history removal and the page and space
 * items they add, all through the host's HTTP actions as signed-in users. Each test calls start
 * with the workflow markup it needs, or null for none, creates its pages through the base class
 * and then checks the HTML of the pages the host serves. Services are sometimes called directly
 * through bean, after signIn sets the acting user.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowService;

import hoststub.plugin.HostPlugin;
import hoststub.plugin.HostPluginAccessor;
import hoststub.plugin.WebItemModules;
import hoststub.settings.HostAccessModeService;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The workflow builder and history actions and their page actions, through the host's HTTP.
 */
class AdhocActionsTest extends HostedPluginTest {
    /**
     * The workflow named Approval opens in Draft, which has one approval named Review and moves to
     * the final state Done once approved.
     */
    private static final String APPROVAL = "{workflow:name=Approval}{state:Draft|approved=Done}{approval:Review}{state}"
            + "{state:Done|final=true}{state}{workflow}";

    /**
     * Each user's password is its own name. A null form makes a GET; otherwise the form, which
     * must already be URL-encoded, is POSTed.
     */
    private HttpResponse<String> call(String user, String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Adds a user edit permission for only this user on the page, which takes edit rights on that
     * page away from the other users, such as bob.
     */
    private void restrictEditingTo(String user, long pageId) {
        host.get(ContentPermissionManager.class).addContentPermission(
                ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION, host.get(UserAccessor.class).getUserByName(user)), page(pageId));
    }

    @Test
    void thePageWorkflowBuilderOpensOnlyForEditorsOfAWritableSite() throws Exception {
        start(false, null);
        long pageId = createPage("alice", "Guide", null);
        restrictEditingTo("alice", pageId);
        String builder = "/pages/pageworkflowbuilder.action?pageId=" + pageId;

        HttpResponse<String> editor = call("alice", builder, null);
        assertEquals(200, editor.statusCode());
        // The builder page carries the page id in a data-id attribute.
        assertTrue(editor.body().contains("data-id=\"" + pageId + "\""), editor.body());
        assertEquals(403, call("bob", builder, null).statusCode());
        ((HostAccessModeService) host.get(AccessModeService.class)).setReadOnly(true);
        assertEquals(403, call("alice", builder, null).statusCode());
    }

    @Test
    void removingThePageWorkflowHistoryClearsTheStatesOnlyWhenSubmitted() throws Exception {
        start(true, APPROVAL);
        long pageId = createPage("alice", "Policy", null);
        StateService states = bean(StateService.class);
        assertEquals("Draft", states.getCurrentState(page(pageId)).getName());

        assertTrue(call("alice", "/pages/removepageworkflow.action?pageId=" + pageId, null).body().contains("doremovepageworkflow.action"));
        // Without submit=Remove the action answers 200 but removes nothing, so the Draft state is
        // still there.
        assertEquals(200, call("alice", "/pages/doremovepageworkflow.action", "pageId=" + pageId + "&removeData=true").statusCode());
        assertNotNull(states.getCurrentState(page(pageId)));
        edit("alice", pageId, "second version");
        // The edit makes version 2 of the page, so version 1 is now a separate historical page
        // with its own id.
        long version1 = host.get(PageManager.class).getPageByVersion(page(pageId), 1).getId();
        String historical = call("alice", "/pages/doremovepageworkflow.action", "pageId=" + version1 + "&removeData=true&submit=Remove").body();
        // Removing the history of a historical version is rejected with the error block rather
        // than carried out.
        assertTrue(historical.contains("remove-page-workflow-error"), historical);

        HttpResponse<String> removed = call("alice", "/pages/doremovepageworkflow.action", "pageId=" + pageId + "&removeData=true&submit=Remove");
        assertTrue(removed.body().contains("remove-page-workflow-done"), removed.body());
        // A confirmed removal on the current page clears both the current state and the whole list
        // of states.
        assertNull(states.getCurrentState(page(pageId)));
        assertTrue(states.getStates(page(pageId)).isEmpty());
    }

    @Test
    void thePageViewListsThePageActionsWhoseConditionsPass() throws Exception {
        start(true, null);
        long pageId = createPage("alice", "Handbook", null);
        String view = "/pages/viewpage.action?pageId=" + pageId;

        String plain = call("alice", view, null).body();
        // With no workflow the page only offers to add one; the builder and the remove-history
        // items are hidden.
        assertTrue(plain.contains("id=\"add-page-workflow\""), plain);
        assertFalse(plain.contains("id=\"page-workflow-builder\""));
        assertFalse(plain.contains("id=\"remove-page-workflow-history\""));

        signIn("alice");
        // The workflow is loaded straight into the page through the service, with alice signed in.
        bean(WorkflowService.class).loadWorkflow(page(pageId), APPROVAL);
        String withWorkflow = call("alice", view, null).body();
        assertFalse(withWorkflow.contains("id=\"add-page-workflow\""));
        assertTrue(withWorkflow.contains("href=\"/pages/pageworkflowbuilder.action?pageId=" + pageId + "\""), withWorkflow);
        assertTrue(withWorkflow.contains("id=\"remove-page-workflow-history\""));
        restrictEditingTo("alice", pageId);
        // Once editing is restricted to alice, bob no longer sees the builder item.
        assertFalse(call("bob", view, null).body().contains("id=\"page-workflow-builder\""));
    }

    @Test
    void theConditionedItemsShowWhereTheirConditionsPassAndTheSampleWorkflowsAreRegistered() throws Exception {
        start(true, null);
        long pageId = createPage("alice", "Memo", null);
        String view = "/pages/viewpage.action?pageId=" + pageId;
        String plain = call("alice", view, null).body();
        // Without a workflow the view links the page's REST endpoint that adds the default
        // workflow, and a POST to it succeeds.
        assertTrue(plain.contains("href=\"/rest/cw/1/workflow/" + pageId + "/add?default=true\""), plain);
        assertEquals(200, rest("POST", "alice", "/workflow/" + pageId + "/add?default=true", "{}").statusCode());

        signIn("alice");
        // The Memo markup has an editable user parameter and a read-ack element, which bring in
        // the parameters item and the read-confirmation item.
        bean(WorkflowService.class).loadWorkflow(page(pageId), "{workflow:name=Memo}{workflowparameter:Reviewer|edit=true|type=user|value=bob}Who"
                + "{workflowparameter}{state:Draft|submit=Done}{state}{state:Done|final=true}{state}{read-ack}{workflow}");
        String withWorkflow = call("alice", view, null).body();
        assertTrue(withWorkflow.contains("id=\"page-workflow-parameters\"") && withWorkflow.contains("id=\"page-read-confirmation\""), withWorkflow);

        ((HostPluginAccessor) host.get(PluginAccessor.class)).install(HostPlugin.of("com.atlassian.confluence.plugins.confluence-space-ia", "Space IA"));
        WebItemModules items = new WebItemModules(host);
        ConfluenceUser admin = host.get(UserAccessor.class).getUserByName("admin");
        assertEquals(List.of("space-workflow-builder", "space-workflows-sidebar"), items.getItems("system.space.tools", null, space(), admin, Map.of())
                .stream().map(WebItemModules.ShownItem::linkId).toList());
        assertEquals(List.of(), items.getItems("system.space.admin", null, space(), admin, Map.of()));
    }
}
