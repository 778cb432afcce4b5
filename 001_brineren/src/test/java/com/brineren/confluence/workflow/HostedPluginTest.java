/*
 * Base class for the plugin tests. start launches the host through the launcher, registers the
 * test licence during startup when asked, and loads a workflow into the space DOC. The helpers
 * then reach host services, plugin beans, pages and the thread's signed-in user, and drive host
 * actions and the plugin's REST module over HTTP. Each test must call start first, since launcher
 * and host stay null until then. The after-each hook signs out and stops the launcher.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.license.TestLicense;
import com.brineren.workflow.WorkflowService;

import hoststub.Host;
import hoststub.HostLauncher;

import org.junit.jupiter.api.AfterEach;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The plugin started by the host launcher with the default seed, optionally behind a paid test licence and with a
 * workflow for the space DOC; pages are written over HTTP as the seeded users.
 */
public abstract class HostedPluginTest {
    protected HostLauncher launcher;
    protected Host host;

    protected void start(boolean licensed, String spaceWorkflow) throws Exception {
        // The licence is registered in the callback passed to start, so it is in place during
        // startup rather than added later; an unlicensed start registers none here.
        launcher = HostLauncher.start(0, null, started -> {
            if (licensed) {
                started.register(PluginLicenseManager.class, new TestLicense());
            }
        });
        host = launcher.getHost();
        // A null workflow leaves DOC without one loaded by this method.
        if (spaceWorkflow != null) {
            bean(WorkflowService.class).loadWorkflow(space(), spaceWorkflow);
        }
    }

    @AfterEach
    void stop() {
        // Clears the thread's signed-in user set by signIn, which could otherwise carry into the
        // next test on the same thread.
        AuthenticatedUserThreadLocal.set(null);
        launcher.stop();
    }

    protected <T> T bean(Class<T> type) {
        return host.getPluginContext().getBean(type);
    }

    protected Space space() {
        return host.get(SpaceManager.class).getSpace("DOC");
    }

    protected Page page(long id) {
        return host.get(PageManager.class).getPage(id);
    }

    protected void signIn(String user) {
        // Sets the user for code that reads the current user from the thread, such as beans called
        // directly; the HTTP helpers send their own credentials instead.
        AuthenticatedUserThreadLocal.set(host.get(UserAccessor.class).getUserByName(user));
    }

    /** a host action over HTTP as the user; answers the page id */
    protected long post(String user, String action, String form) throws Exception {
        // Basic credentials use the user name as both name and password, as for the seeded users.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/pages/" + action))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A successful action answers 303 with the page id as its body, which is trimmed and
        // parsed. Any other status fails the test with the body shown.
        assertEquals(303, response.statusCode(), response.body());
        return Long.parseLong(response.body().trim());
    }

    protected long createPage(String user, String title, String labels) throws Exception {
        // Every page gets the body "draft"; the title is URL-encoded, but labels are passed as
        // given.
        return post(user, "createpage.action", "spaceKey=DOC&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                + "&content=draft" + (labels == null ? "" : "&labels=" + labels));
    }

    protected void edit(String user, long pageId, String content) throws Exception {
        post(user, "editpage.action", "pageId=" + pageId + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
    }

    /** a call to the plugin's REST module (/rest/cw/1 + path) as the user (null: anonymous), with a JSON body or none */
    protected HttpResponse<String> rest(String method, String user, String path, String json) throws Exception {
        // The path is appended to /rest/cw/1, and the JSON Accept header is sent on every call.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/cw/1" + path))
                .header("Accept", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Content-Type is set only when a body is sent.
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
