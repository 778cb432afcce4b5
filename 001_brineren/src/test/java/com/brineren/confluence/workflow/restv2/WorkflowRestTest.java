/*
 * Exercises the v2 workflow REST resources over the host's HTTP. It creates and updates a page
 * workflow from JSON, and adds, activates, deactivates and renames space workflows. It also
 * translates markup to JSON and back, hides and shows a global template in a space, and checks
 * that only space administrators may change space workflows. Effects show up as the current state
 * of newly created pages, read through StateService, and as the JSON the resources return. Each
 * test starts the plugin with null markup.
 */
package com.brineren.confluence.workflow.restv2;

import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The workflow REST resources (v2) over the host's HTTP: page workflows and space workflows as JSON, markup
 * translated to JSON and back, and who may call them.
 */
class WorkflowRestTest extends HostedPluginTest {
    /**
     * Three states with Draft first, so a page given this workflow starts in Draft. Review's
     * approval lists bob as its user.
     */
    static final String REVIEW = """
            {"name": "Review", "states": [
              {"name": "Draft", "transitions": {"submit": "Review"}},
              {"name": "Review", "transitions": {"approved": "Published", "rejected": "Draft"},
               "approvals": [{"name": "Content", "users": {"items": ["bob"]}}]},
              {"name": "Published", "final": true}]}""";

    /**
     * One macro or body text per line, so the round trip can be compared after stripping each
     * line's leading whitespace.
     */
    static final String MARKUP = String.join("\n",
            "{workflow:name=Review|description=Reviewed before publishing|label=spec}",
            "{workflowparameter:Reviewer|edit=true|type=user|value=bob}",
            "Who reviews",
            "{workflowparameter}",
            "{workflow-instructions:title=Start|style=info}",
            "Write the draft first",
            "{workflow-instructions}",
            "{state:Draft|submit=Review|taskable=true}",
            "{task:name=Check links|assignee=bob|type=question}",
            "{state}",
            "{state:Review|approved=Published|rejected=Draft}",
            "{approval:Content|haslabel=spec|minimum=2|user=!alice}",
            "{state}",
            "{state:Published|final=true|updated=Draft}",
            "{read-ack:group=reviewers|changeduedate=false}",
            "{state}",
            "{trigger:taskcompleted|state=Draft|task=Check links|user=bob}",
            "{set-state:Review}",
            "{trigger}",
            "{workflow}");

    /**
     * Returns null when the page has no workflow state, which marks pages that no active workflow
     * reached.
     */
    private String stateOf(long pageId) {
        State state = bean(StateService.class).getCurrentState(page(pageId));
        return state == null ? null : state.getName();
    }

    @Test
    void aPageWorkflowIsCreatedAndUpdatedAsJson() throws Exception {
        start(true, null);
        long pageId = createPage("alice", "Specification", null);
        // Posting the JSON to the page gives it the workflow and places it in the first state,
        // Draft.
        HttpResponse<String> created = rest("POST", "alice", "/page/" + pageId, REVIEW);
        assertEquals(200, created.statusCode(), created.body());
        assertEquals("Draft", stateOf(pageId));

        // an update keeps the page's state, though the workflow now starts elsewhere
        String updated = REVIEW.replace("\"states\": [", "\"states\": [{\"name\": \"Outline\", \"transitions\": {\"submit\": \"Draft\"}},");
        // The update puts an Outline state first, yet the page stays in Draft.
        assertEquals(200, rest("PUT", "alice", "/page/" + pageId, updated).statusCode());
        assertEquals("Draft", stateOf(pageId));

        JSONObject read = new JSONObject(rest("GET", "alice", "/page/" + pageId, null).body());
        // Outline is now at index 0, which shifts Review to index 2 for the approval lookup.
        assertEquals(4, read.getJSONArray("states").length());
        assertEquals("Outline", read.getJSONArray("states").getJSONObject(0).getString("name"));
        JSONObject approval = read.getJSONArray("states").getJSONObject(2).getJSONArray("approvals").getJSONObject(0);
        assertEquals("bob", approval.getJSONObject("users").getJSONArray("items").getString(0));
    }

    @Test
    void aSpaceAdministratorAddsAndActivatesASpaceWorkflow() throws Exception {
        start(true, null);
        // A new space workflow starts inactive, so a page created now has no state.
        HttpResponse<String> added = rest("POST", "admin", "/space/DOC/", REVIEW);
        assertEquals(200, added.statusCode(), added.body());
        JSONObject workflow = new JSONObject(added.body());
        assertFalse(workflow.getBoolean("active"));
        assertNull(stateOf(createPage("alice", "Before", null)));

        String path = "/space/DOC/" + workflow.getString("id");
        // Only once activated does a new page in the space receive the first state, Draft.
        assertTrue(new JSONObject(rest("POST", "admin", path + "/activate", null).body()).getBoolean("active"));
        assertEquals("Draft", stateOf(createPage("alice", "Active", null)));

        assertFalse(new JSONObject(rest("POST", "admin", path + "/deactivate", null).body()).getBoolean("active"));
        assertNull(stateOf(createPage("alice", "Inactive", null)));

        // renaming another workflow onto this one's name is refused and leaves both
        String other = "/space/DOC/" + new JSONObject(rest("POST", "admin", "/space/DOC/", REVIEW.replace("\"Review\", \"states\"", "\"Other\", \"states\"")).body()).getString("id");
        // Putting the REVIEW JSON, named Review, onto the Other workflow clashes with the existing
        // name and is refused with a 400.
        assertEquals(400, rest("PUT", "admin", other, REVIEW).statusCode());
        assertEquals("Other", new JSONObject(rest("GET", "admin", other, null).body()).getString("name"));
        // The Review workflow still has its original three states, so the refused update changed
        // neither workflow.
        assertEquals(3, new JSONObject(rest("GET", "admin", path, null).body()).getJSONArray("states").length());
    }

    @Test
    void markupTranslatesToJsonAndBackAndInvalidJsonIsRefused() throws Exception {
        start(true, null);
        // The response's type is json2Markup, so the same object can be posted back to get markup.
        HttpResponse<String> json = rest("POST", "alice", "/markup/translate", new JSONObject().put("type", "markup2Json").put("markup", MARKUP).toString());
        assertEquals(200, json.statusCode(), json.body());
        JSONObject translated = new JSONObject(json.body());
        assertEquals("json2Markup", translated.getString("type"));

        HttpResponse<String> markup = rest("POST", "alice", "/markup/translate", translated.toString());
        assertEquals(200, markup.statusCode(), markup.body());
        // Indentation in the returned markup is dropped with a multiline regex and trim before
        // comparing to MARKUP.
        assertEquals(MARKUP, new JSONObject(markup.body()).getString("markup").replaceAll("(?m)^\\s+", "").trim());

        // Replacing the task type "question" with "chore" must fail validation. The error names
        // the JSON pointer of the bad field.
        JSONObject task = translated.getJSONObject("json").getJSONArray("states").getJSONObject(0).getJSONArray("tasks").getJSONObject(0);
        task.put("type", "chore");
        HttpResponse<String> refused = rest("POST", "alice", "/markup/translate", translated.toString());
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("#/states/0/tasks/0/type"), refused.body());
    }

    @Test
    void aGlobalTemplateIsHiddenAndShownInASpace() throws Exception {
        start(true, null);
        // Registers the sample workflows, which include the global Simple Approval template hidden
        // below.
        bean(WorkflowContainerManager.class).registerSampleWorkflowsIfRequired();
        // The template's name goes in the path URL-encoded.
        HttpResponse<String> hidden = rest("POST", "admin", "/space/DOC/Simple%20Approval/hide", null);
        assertEquals(200, hidden.statusCode(), hidden.body());
        assertEquals("Simple Approval", new JSONObject(hidden.body()).getString("name"));
        assertFalse(rest("GET", "admin", "/space/DOC/available", null).body().contains("Simple Approval"));
        assertEquals(200, rest("POST", "admin", "/space/DOC/Simple%20Approval/show", null).statusCode());
        assertTrue(rest("GET", "admin", "/space/DOC/available", null).body().contains("Simple Approval"));
    }

    @Test
    void unlicensedSpaceWorkflowsGiveNoStateAndOnlySpaceAdministratorsMayChangeThem() throws Exception {
        // Unlicensed: bob is refused with a 403 on adding and activating. The administrator can
        // still add and activate, but new pages get no state.
        start(false, null);
        assertEquals(403, rest("POST", "bob", "/space/DOC/", REVIEW).statusCode());
        HttpResponse<String> added = rest("POST", "admin", "/space/DOC/", REVIEW);
        String path = "/space/DOC/" + new JSONObject(added.body()).getString("id");
        assertEquals(403, rest("POST", "bob", path + "/activate", null).statusCode());
        assertEquals(200, rest("POST", "admin", path + "/activate", null).statusCode());
        assertNull(stateOf(createPage("alice", "Unlicensed", null)));
    }
}
