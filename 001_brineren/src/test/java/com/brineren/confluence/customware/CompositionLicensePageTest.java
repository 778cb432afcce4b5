/*
 * Posts hand-built multipart forms to the composition licence page as different users, then checks
 * the messages the page shows and the analytics events a removal queues. send adds Basic
 * credentials and, for a body, the multipart content type and the closing boundary line; field and
 * file build the parts that callers join before it.
 */
package com.brineren.confluence.customware;

import com.brineren.confluence.workflow.HostedPluginTest;
import com.servicerocket.analytics.confluence.cron.AnalyticsQueueService;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence page of the composition part: administrators only, every key refused by the TrueLicense stand-in, a
 * removal tracked through the host's analytics.
 */
class CompositionLicensePageTest extends HostedPluginTest {
    private static final String PAGE = "/plugins/composition/license.action";
    private static final String BOUNDARY = "licence-form";

    /**
     * With a null body the request is a plain GET of the form; otherwise the body is POSTed.
     */
    private HttpResponse<String> send(String user, String multipartBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + PAGE))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (multipartBody != null) {
            // The closing --licence-form-- line is appended here, so callers pass only their
            // parts.
            request.header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                    .POST(HttpRequest.BodyPublishers.ofString(multipartBody + "--" + BOUNDARY + "--\r\n"));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String field(String name, String value) {
        // A part is the boundary line, its disposition, a blank line, the value, then CRLF.
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    private static String file(String name, String content) {
        // The file part always has the file name plugin.key and the octet-stream type.
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"plugin.key\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n";
    }

    @Test
    void everyKeyIsRefusedAndARemovalIsTracked() throws Exception {
        start(false, null);
        // A non-administrator is refused the page with 403.
        assertEquals(403, send("bob", null).statusCode());
        HttpResponse<String> form = send("admin", null);
        assertEquals(200, form.statusCode());
        assertTrue(form.body().contains("No valid licence is installed."), form.body());

        String uploaded = send("admin", field("install", "Install") + file("licenseFile", "a key")).body();
        assertTrue(uploaded.contains("The licence key is not valid."), uploaded);
        // A pasted key is refused like an uploaded one, and the page still reports no licence
        // installed.
        String pasted = send("admin", field("install", "Install") + field("licenseText", "YSBrZXk=")).body();
        assertTrue(pasted.contains("The licence key is not valid.") && pasted.contains("No valid licence is installed."), pasted);
        // An empty paste gets the prompt to upload or paste a key instead of the refusal.
        String empty = send("admin", field("install", "Install") + field("licenseText", "")).body();
        assertTrue(empty.contains("Upload a licence file or paste the licence key."), empty);
        // The three refused installs leave the analytics queue empty.
        assertEquals(List.of(), host.get(AnalyticsQueueService.class).takeAll());

        // Remove answers 200 even though no licence was installed, and queues exactly one event,
        // workflow.license.other.removed.
        assertEquals(200, send("admin", field("uninstall", "Remove")).statusCode());
        List<Object> events = host.get(AnalyticsQueueService.class).takeAll().stream().map(event -> event.get("event")).collect(Collectors.toList());
        assertEquals(List.of("workflow.license.other.removed"), events);
    }
}
