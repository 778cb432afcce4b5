/*
 * Drives the plugin's page workflow and user search REST endpoints over HTTP as different users
 * and checks the JSON they return. Each test calls start first, then creates pages with
 * createPage, sends requests through rest and reads answers through json. The tests cover ad hoc
 * states added by one user and read by another, an assigned approver, the user picker with and
 * without a group filter, and refusals for an unlicensed plugin, a view-restricted page and a
 * caller with no user.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.HostedPluginTest;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The page workflow REST resources (/rest/cw/1/workflow, /rest/cw/1/search) as the host serves them.
 */
class WorkflowsResourcesTest extends HostedPluginTest {

    /**
     * Asserts the status before parsing, passing the body as the failure message, so a wrong
     * status shows what the server said instead of a parse error from readTree.
     */
    private static JsonNode json(HttpResponse<String> response, int status) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    void aUserAddsCustomStatesToAPageAndReadsItsStatesAndActions() throws Exception {
        // The first argument is true here and false in the unlicensed test below; null means no
        // workflow markup is given.
        start(true, null);
        long pageId = createPage("alice", "Plan", null);

        // The state names are one comma-separated string; the reply's stateName is Draft, the
        // first of the three, so the first name becomes the page's current state.
        JsonNode status = json(rest("POST", "alice", "/workflow/" + pageId + "/add", "{\"workflowId\":0,\"stateNames\":\"Draft, Review, Done\"}"), 200);
        assertEquals("Draft", status.get("stateName").getTextValue());

        // The reader is bob, not alice, so states added by one user are visible to another;
        // userName still records alice, who added them.
        JsonNode states = json(rest("GET", "bob", "/workflow/" + pageId + "/states", null), 200).get("states");
        assertEquals(1, states.size());
        assertEquals("Draft", states.get(0).get("name").getTextValue());
        assertEquals("alice", states.get(0).get("userName").getTextValue());

        JsonNode actions = json(rest("GET", "bob", "/workflow/" + pageId + "/actions", null), 200);
        // Actions list all three added names in the order given, while the states above hold only
        // the one current state.
        assertEquals("[\"Draft\",\"Review\",\"Done\"]", actions.get("states").toString());
        assertTrue(actions.get("adhoc").getBooleanValue());
        assertTrue(actions.get("tasksAllowed").getBooleanValue());
    }

    @Test
    void theActionsListTheAssignedApproverWhoMayApprove() throws Exception {
        // Review needs the Editorial approval, marked assignable, and on approval moves to
        // Published, which is final.
        start(true, "{workflow:name=Approvals}{state:Review|approved=Published}{approval:Editorial|assignable=true}{state}"
                + "{state:Published|final=true}{state}{workflow}");
        long pageId = createPage("alice", "Contract", null);
        json(rest("POST", "alice", "/content/" + pageId + "/assign", "{\"name\":\"Editorial\",\"assignees\":[{\"username\":\"bob\"}]}"), 200);

        // Walks to the first approver of the first approval in the actions reply.
        JsonNode approver = json(rest("GET", "bob", "/workflow/" + pageId + "/actions", null), 200).get("approvals").get(0).get("approvers").get(0);
        assertEquals("bob", approver.get("user").get("name").getTextValue());
        assertTrue(approver.get("canApprove").getBooleanValue());
    }

    @Test
    void theUserPickerFindsSeededUsersWithinTheGroupFilter() throws Exception {
        start(true, null);
        JsonNode found = json(rest("GET", "bob", "/search/user?query=ali", null), 200);
        assertEquals(1, found.get("totalSize").getIntValue());
        assertEquals("alice", found.get("result").get(0).get("username").getTextValue());
        assertEquals("Alice Author", found.get("result").get(0).get("title").getTextValue());

        // The same query that found alice above finds nobody once limited to the reviewers group,
        // so the filter narrows the result.
        assertEquals(0, json(rest("GET", "bob", "/search/user?query=ali&groups=reviewers", null), 200).get("totalSize").getIntValue());
    }

    @Test
    void anUnlicensedCallIsRefusedAndAnUnpermittedOneForbidden() throws Exception {
        start(false, null);
        long pageId = createPage("alice", "Plan", null);

        // Unlicensed, the actions call answers 400 with a non-empty messageHtml instead of the
        // actions.
        JsonNode actions = json(rest("GET", "alice", "/workflow/" + pageId + "/actions", null), 400);
        assertTrue(actions.get("messageHtml").getTextValue().length() > 0);

        // Only alice gets view permission on the page, which shuts bob out.
        host.get(ContentPermissionManager.class).addContentPermission(
                ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION, host.get(UserAccessor.class).getUserByName("alice")), page(pageId));
        // bob is refused both reading states and adding them.
        assertEquals(403, rest("GET", "bob", "/workflow/" + pageId + "/states", null).statusCode());
        assertEquals(403, rest("POST", "bob", "/workflow/" + pageId + "/add", "{\"workflowId\":0,\"stateNames\":\"A\"}").statusCode());
        // A call with no user name is 401, not 403.
        assertEquals(401, rest("GET", null, "/search/user?query=ali", null).statusCode());
    }
}
