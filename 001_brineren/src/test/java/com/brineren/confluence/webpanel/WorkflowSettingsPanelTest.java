/*
 * Checks two plugin outputs over HTTP. The view of a page in a space with a workflow carries the
 * plugin's status panel and hidden settings fields. The translation endpoint turns a server
 * workflow into its cloud form, with messages naming what does not carry over. The last test feeds
 * the JSON from the markup translation into the cloud translation.
 */
package com.brineren.confluence.webpanel;

import com.brineren.confluence.workflow.HostedPluginTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * The page settings panel in the page view, and the translation of a workflow to its cloud form.
 */
class WorkflowSettingsPanelTest extends HostedPluginTest {

    @Test
    void thePageViewCarriesThePagesWorkflowSettings() throws Exception {
        start(true, "{workflow:name=Review}{state:Draft}{state}{workflow}");
        long pageId = createPage("alice", "Spec", null);
        // Fetches the rendered page view as alice, with her name as password.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8))).build();
        String view = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(view.contains("<div id='workflow-page-status'"), view);
        // The hidden fields report that the page has a workflow, that the app is licensed by the
        // test licence, and that cwIsSpaceAdmin is false for alice.
        assertTrue(view.contains("id=\"hasWorkflow\" value=\"true\""), view);
        assertTrue(view.contains("id=\"isComalaAppLicensed\" value=\"true\""), view);
        assertTrue(view.contains("id=\"cwIsSpaceAdmin\" value=\"false\""), view);
    }

    @Test
    void aServerWorkflowTranslatesToItsCloudFormWithWhatDoesNotCarryOver() throws Exception {
        start(true, null);
        // The input mixes supported settings with ones the cloud form lacks: updateStatus,
        // pageFooter and hideSelection.
        HttpResponse<String> cloud = rest("POST", "admin", "/markup/translate/cloud", "{\"name\":\"Review\",\"updateStatus\":true,"
                + "\"displayProgressTracker\":true,\"pageFooter\":\"x\",\"states\":[{\"name\":\"Draft\",\"colour\":\"red\","
                + "\"transitions\":{\"submit\":\"Review\"},\"hideSelection\":true}]}");
        assertEquals(200, cloud.statusCode(), cloud.body());
        JsonNode translation = new ObjectMapper().readTree(cloud.body());
        assertEquals("Review", translation.at("/workflow/name").asText());
        // The state's submit transition to Review comes out as a select transition to the same
        // target.
        assertEquals("Review", translation.at("/workflow/states/0/transitions/select").asText());
        // The footer is reported as an unsupported element. updatestatus and hideselection are
        // reported as unsupported parameters, in lower case and grouped under their element.
        assertEquals("[\"pagefooter\"]", translation.at("/messages/unsupportedElements").toString());
        String unsupportedParameters = translation.at("/messages/unsupportedParameters").toString();
        assertTrue(unsupportedParameters.contains("{\"workflow\":[\"updatestatus\"]}"), unsupportedParameters);
        assertTrue(unsupportedParameters.contains("{\"state\":[\"hideselection\"]}"), unsupportedParameters);
    }

    @Test
    void theJsonOfAMarkupTranslationTranslatesToTheCloudWithItsApprovers() throws Exception {
        start(true, null);
        HttpResponse<String> json = rest("POST", "alice", "/markup/translate", "{\"type\":\"markup2Json\",\"markup\":\"{workflow:name=Review}"
                + "{state:Review|approved=Done}{approval:Content|user=bob}{state}{state:Done|final=true}{state}{workflow}\"}");
        // The "json" field of the first answer is sent unchanged as the body of the cloud
        // translation.
        HttpResponse<String> cloud = rest("POST", "alice", "/markup/translate/cloud", new ObjectMapper().readTree(json.body()).get("json").toString());
        assertEquals(200, cloud.statusCode(), cloud.body());
        // The approval's user=bob becomes bob as a preassigned user of the first approval of the
        // first state.
        assertEquals("[\"bob\"]", new ObjectMapper().readTree(cloud.body()).at("/workflow/states/0/approvals/0/preassignedUsers/items").toString());
    }
}
