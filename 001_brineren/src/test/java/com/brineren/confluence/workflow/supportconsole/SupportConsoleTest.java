/*
 * Drives the space support console over HTTP as different users. A non-administrator is refused,
 * while an administrator sees the page's debug data with its workflow markup and escaped storage
 * format. An id of no page produces no debug block. The support package action answers with a
 * redirect; the test follows it by hand, unzips the download and checks the entries by name and
 * content.
 */
package com.brineren.confluence.workflow.supportconsole;

import com.brineren.confluence.workflow.HostedPluginTest;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The space support console: a space administrator sees a page's debug data and downloads the page's support package.
 */
class SupportConsoleTest extends HostedPluginTest {

    /**
     * Sends a GET with Basic authentication, using the user name as the password as well.
     * HttpClient.newHttpClient does not follow redirects, so the package request below sees the
     * 302 itself.
     */
    private <T> HttpResponse<T> get(String user, String path, HttpResponse.BodyHandler<T> body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, body);
    }

    @Test
    void anAdministratorSeesAPagesDebugDataAndGetsItsSupportPackage() throws Exception {
        start(true, "{workflow:name=Review}{state:Draft}{state}{workflow}");
        long pageId = createPage("alice", "Spec", null);
        String console = "/spaces/spaceworkflowssupportconsole.action?key=DOC&pageId=" + pageId;
        // bob must be refused outright with 403 before any debug data is shown.
        assertEquals(403, get("bob", console, HttpResponse.BodyHandlers.ofString()).statusCode());

        String view = get("admin", console, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(view.contains("<pre id=\"page-debug-data\">==== debug data ===="), view);
        assertTrue(view.contains("Active Workflows") && view.contains("{workflow:name=Review}"), view);
        // The storage format is shown HTML-escaped, so the state macro appears as &lt;state next
        // to its name Draft.
        assertTrue(view.contains("&lt;state") && view.contains("Draft"), view);
        // A page id that matches no page must not produce the debug block, whatever else the
        // console renders.
        assertFalse(get("admin", "/spaces/spaceworkflowssupportconsole.action?key=DOC&pageId=999999", HttpResponse.BodyHandlers.ofString())
                .body().contains("page-debug-data"));

        HttpResponse<String> redirect = get("admin", "/spaces/spaceworkflowssupportpackage.action?key=DOC&pageId=" + pageId,
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, redirect.statusCode(), redirect.body());
        // Only the path of the Location header is reused. get prefixes it with the host base URL
        // again and sends the admin credentials, then reads the zip as raw bytes.
        byte[] zip = get("admin", URI.create(redirect.headers().firstValue("Location").orElseThrow()).getPath(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // A LinkedHashMap keeps the entries in zip order, so the key set shown on failure reads as
        // the archive does. Each entry's bytes are read as UTF-8 text.
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // containsAll allows further entries; only these five names are required.
        assertTrue(files.keySet().containsAll(List.of("debug_data.txt", "page_status_data.txt", "page_storage_format_data.txt",
                "space_configuration_data.txt", "global_configuration_data.txt")), files.keySet().toString());
        assertTrue(files.get("page_status_data.txt").contains("Draft"), files.get("page_status_data.txt"));
        assertTrue(files.get("space_configuration_data.txt").contains("workflowName=Review"), files.get("space_configuration_data.txt"));
    }
}
