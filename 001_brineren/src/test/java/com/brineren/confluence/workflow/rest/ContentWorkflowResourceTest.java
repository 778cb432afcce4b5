/*
 * Drives a page's workflow through the /content/{id} REST resource on the hosted plugin and checks
 * the JSON it returns. The tests cover status reads with and without expanders, approving and
 * rejecting with notes, completing tasks, selecting states and assigning approvers. Refusals are
 * checked too: a wrong e-signature password, no licence, and a missing page permission. The call
 * helper asserts the expected status and parses only 200 bodies. Tests that inspect an error body
 * use rest directly instead.
 */
package com.brineren.confluence.workflow.rest;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.workflow.model.Activity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A page's workflow over the REST resource /content/{id}: its status with the expanders, approving and rejecting,
 * assigning approvers, selecting a state and completing a task, and who is refused.
 */
class ContentWorkflowResourceTest extends HostedPluginTest {
    /**
     * Draft lets users select only Review and has a task assigned to bob. Review holds an
     * assignable Editorial approval and a Legal approval signed with a password. Rejected returns
     * to Review on update, and Published is final.
     */
    static final String CONTENT = String.join("\n",
            "{workflow:name=Content}",
            "{state:Draft|select=Review}",
            "{task:name=Proofread|assignee=bob}",
            "{state}",
            "{state:Review|approved=Published|rejected=Rejected}",
            "{approval:Editorial|assignable=true}",
            "{approval:Legal|credentials=password}",
            "{state}",
            "{state:Rejected|updated=Review}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{workflow}");

    /**
     * Fails on any other status, with the body as the message. It returns parsed JSON only for 200
     * and null otherwise, so error calls must not be chained.
     */
    private JsonNode call(int status, String method, String user, String path, String json) throws Exception {
        HttpResponse<String> response = rest(method, user, path, json);
        assertEquals(status, response.statusCode(), response.body());
        return status == 200 ? new ObjectMapper().readTree(response.body()) : null;
    }

    /**
     * Reads one field from each element. A missing field yields an empty string through Jackson's
     * path and asText rather than an exception.
     */
    private static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        array.forEach(node -> texts.add(node.path(field).asText()));
        return texts;
    }

    @Test
    void theStatusShowsTheStateWithTheExpandedParts() throws Exception {
        start(true, CONTENT);
        long pageId = createPage("alice", "Guide", null);

        // Asks for every expander so the assertions below can read each expanded part from one
        // response.
        JsonNode status = call(200, "GET", "alice", "/content/" + pageId + "/status?expand=state,states,approvals,actions,tasks", null);
        assertEquals("Content", status.path("workflowName").asText());
        assertEquals("Draft", status.path("state").path("name").asText());
        // Draft's select=Review makes Review the only selectable state.
        assertEquals("[\"Review\"]", status.path("state").path("selectableStates").toString());
        assertEquals(List.of("Draft", "Review", "Rejected", "Published"), texts(status.path("states"), "name"));
        assertEquals(List.of("Proofread"), texts(status.path("tasks"), "name"));
        assertEquals("bob", status.path("tasks").get(0).path("assignee").path("name").asText());
        // Draft has no approval, so the expanded approvals array is empty.
        assertEquals(0, status.path("approvals").size());
        assertEquals("Draft", status.path("actions").path("pageStatus").path("stateName").asText());

        // Without expand, the states field comes back as JSON null.
        assertTrue(call(200, "GET", "alice", "/content/" + pageId + "/status", null).path("states").isNull());
    }

    @Test
    void approversApproveAndRejectWithComments() throws Exception {
        // Editorial needs two approvals, so a single approval cannot leave Review.
        start(true, "{workflow:name=Approvals}{state:Review|approved=Published|rejected=Rejected}{approval:Editorial|minimum=2}{state}"
                + "{state:Rejected}{state}{state:Published|final=true}{state}{workflow}");
        long pageId = createPage("alice", "Contract", null);

        // Bob's approval is recorded with its note, but one of the minimum two leaves Editorial
        // unapproved and the page in Review.
        JsonNode status = call(200, "POST", "bob", "/content/" + pageId + "/approve?expand=approvals", "{\"name\":\"Editorial\",\"note\":\"reads well\"}");
        assertEquals("Review", status.path("state").path("name").asText());
        JsonNode editorial = status.path("approvals").get(0);
        assertEquals("Editorial", editorial.path("name").asText());
        assertFalse(editorial.path("approved").asBoolean());
        assertEquals("bob", editorial.path("approvers").get(0).path("user").path("name").asText());
        assertTrue(editorial.path("approvers").get(0).path("approved").asBoolean());
        assertEquals("reads well", editorial.path("approvers").get(0).path("comment").asText());

        // One rejection is enough to move straight to Rejected.
        status = call(200, "POST", "alice", "/content/" + pageId + "/reject", "{\"name\":\"Editorial\",\"note\":\"licence missing\"}");
        assertEquals("Rejected", status.path("state").path("name").asText());
        // The notes are collected across all approval checks in recorded order, the approval first
        // and the rejection second.
        List<String> comments = Arrays.stream(bean(ApprovalAccessor.class).getApprovalChecks(page(pageId)))
                .flatMap(check -> check.getApprovals().stream()).map(Activity::getComment).collect(Collectors.toList());
        assertEquals(List.of("reads well", "licence missing"), comments);

        // the rejected state has no approval to decide on
        call(400, "POST", "bob", "/content/" + pageId + "/approve", "{\"note\":\"too late\"}");
    }

    @Test
    void tasksAreCompletedStatesSelectedAndApproversAssigned() throws Exception {
        start(true, CONTENT);
        long pageId = createPage("alice", "Handbook", null);

        // The task id is not known in advance, so it is read from the status first.
        String taskId = call(200, "GET", "bob", "/content/" + pageId + "/status?expand=tasks", null).path("tasks").get(0).path("id").asText();
        JsonNode task = call(200, "POST", "bob", "/content/" + pageId + "/tasks/" + taskId + "/complete?expand=tasks", "{\"note\":\"proofread\"}")
                .path("tasks").get(0);
        assertTrue(task.path("completed").asBoolean());
        assertEquals("proofread", task.path("comment").asText());

        // Draft offers only Review
        call(400, "POST", "alice", "/content/" + pageId + "/state", "{\"name\":\"Published\"}");
        // A note may go with a state selection; the response carries the new state.
        assertEquals("Review", call(200, "POST", "alice", "/content/" + pageId + "/state", "{\"name\":\"Review\",\"note\":\"ready\"}")
                .path("state").path("name").asText());

        // Editorial is assignable, so bob becomes its approver.
        JsonNode approvals = call(200, "POST", "alice", "/content/" + pageId + "/assign?expand=approvals",
                "{\"name\":\"Editorial\",\"assignees\":[{\"username\":\"bob\"}],\"note\":\"please read\"}").path("approvals");
        assertEquals("Editorial", approvals.get(0).path("name").asText());
        assertEquals("bob", approvals.get(0).path("approvers").get(0).path("user").path("name").asText());
        // Legal is not assignable, and it is signed with the password
        call(400, "POST", "alice", "/content/" + pageId + "/assign", "{\"name\":\"Legal\",\"assignees\":[{\"username\":\"bob\"}]}");
        // Legal has credentials=password, so a wrong password fails with a 400 and the e-signature
        // message.
        HttpResponse<String> unsigned = rest("POST", "bob", "/content/" + pageId + "/approve", "{\"name\":\"Legal\",\"password\":\"wrong\"}");
        assertEquals(400, unsigned.statusCode());
        assertTrue(unsigned.body().contains("The e-signature credentials are not valid."), unsigned.body());
    }

    @Test
    void unlicensedAndUnpermittedCallsAreRefused() throws Exception {
        // Without the licence, status reads and approvals are refused with a 400 and the licence
        // message.
        start(false, CONTENT);
        long pageId = createPage("alice", "Secret", null);

        HttpResponse<String> unlicensed = rest("GET", "alice", "/content/" + pageId + "/status", null);
        assertEquals(400, unlicensed.statusCode());
        assertTrue(unlicensed.body().contains("This app is not licensed."), unlicensed.body());
        assertEquals(400, rest("POST", "alice", "/content/" + pageId + "/approve", "{\"note\":\"ok\"}").statusCode());

        // Restricting viewing to alice leaves bob without permission on the page.
        host.get(ContentPermissionManager.class).addContentPermission(
                ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION, host.get(UserAccessor.class).getUserByName("alice")), page(pageId));
        // Bob gets a 403 although the plugin is unlicensed, so the permission refusal is returned
        // ahead of the licence error.
        assertEquals(403, rest("GET", "bob", "/content/" + pageId + "/status", null).statusCode());
        assertEquals(403, rest("POST", "bob", "/content/" + pageId + "/approve", "{\"note\":\"ok\"}").statusCode());
    }
}
