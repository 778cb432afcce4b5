/*
 * Starts the host in-process with HostLauncher and drives it over real HTTP with Basic
 * authentication, checking page creation, rendering, the published create event and the refusals
 * for bad credentials or unknown spaces. Each test starts its own host and may configure it in the
 * start callback; the AfterEach hook stops it, and the request helpers take the port from the
 * running launcher.
 */
package com.brineren.confluence;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import hoststub.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostStartTest {
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Every PageCreateEvent the registered listener receives, so a test can count and inspect them
     * after its requests.
     */
    private final List<PageCreateEvent> created = new ArrayList<>();
    private HostLauncher launcher;

    /**
     * Inner rather than static so that onCreate can add to this test instance's created list.
     */
    public class CreateListener {
        @EventListener
        public void onCreate(PageCreateEvent event) {
            created.add(event);
        }
    }

    @AfterEach
    void stop() {
        launcher.stop();
    }

    @Test
    void aSignedInUserCreatesAPageAndSeesItRendered() throws Exception {
        // Start is given port 0, but requests read launcher.getPort(). The callback registers the
        // listener and a greet macro that gets its first unnamed parameter under the key "0", so
        // {greet:bob} renders as <b>hello bob</b>.
        launcher = HostLauncher.start(0, null, host -> {
            host.get(EventPublisher.class).register(new CreateListener());
            host.getRenderer().registerMacro("greet", (parameters, body, context) -> "<b>hello " + parameters.get("0") + "</b>");
        });

        HttpResponse<String> create = post("/pages/createpage.action", "alice:alice",
                Map.of("spaceKey", "DOC", "title", "Plan <1>", "content", "First line & more.\n\n{greet:bob}"));
        // A successful create answers 303 with the new page id as the whole body and a Location
        // header naming its view page.
        assertEquals(303, create.statusCode(), create.body());
        long pageId = Long.parseLong(create.body().trim());
        assertEquals("/pages/viewpage.action?pageId=" + pageId, create.headers().firstValue("Location").orElseThrow());

        HttpResponse<String> view = get("/pages/viewpage.action?pageId=" + pageId, "alice:alice");
        assertEquals(200, view.statusCode());
        // The title and the paragraph come back HTML-escaped (< as &lt;, & as &amp;), while the
        // macro output follows the paragraph as raw markup.
        assertTrue(view.body().contains("<h1 id=\"title-text\">Plan &lt;1&gt;</h1>"), view.body());
        assertTrue(view.body().contains("<p>First line &amp; more.</p><b>hello bob</b>"), view.body());

        // Exactly one create event arrives, carrying the new page and alice as its creator.
        assertEquals(1, created.size());
        assertEquals(pageId, created.get(0).getPage().getId());
        assertEquals("alice", created.get(0).getPage().getCreator().getName());

        assertEquals(401, get("/pages/viewpage.action?pageId=" + pageId, "alice:wrong").statusCode());
    }

    @Test
    void writesNeedASignedInUserAndAnExistingSpace() throws Exception {
        launcher = HostLauncher.start(0, null, host -> { });
        Map<String, String> form = Map.of("spaceKey", "NOPE", "title", "Lost");
        // With no credentials the answer is 401 even though the space is missing too, so the
        // sign-in check wins; signed in as bob, the unknown space key gives 404.
        assertEquals(401, post("/pages/createpage.action", null, form).statusCode());
        assertEquals(404, post("/pages/createpage.action", "bob:bob", form).statusCode());
    }

    private HttpResponse<String> get(String path, String credentials) throws IOException, InterruptedException {
        return http.send(request(path, credentials).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String credentials, Map<String, String> form) throws IOException, InterruptedException {
        // Only the values are URL-encoded; the keys used by these tests are plain letters.
        String body = form.entrySet().stream()
                .map(field -> field.getKey() + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder request = request(path, credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path, String credentials) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
        if (credentials != null) {
            // Credentials come as "name:password" and are sent Base64-encoded; a null value sends
            // the request anonymously.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }
}
