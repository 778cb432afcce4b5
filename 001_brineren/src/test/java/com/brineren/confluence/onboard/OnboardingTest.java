/*
 * Tests the onboarding features against the started plugin. The hint on a new page is shown only
 * to its creator and stops once the creator hides it. Only an administrator gets spaces to add a
 * workflow to. The onboarding page and its top-bar items need a signed-in user. Some checks call
 * beans with a user set on the thread, and others go over HTTP with basic credentials.
 */
package com.brineren.confluence.onboard;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.HostedPluginTest;

import hoststub.plugin.WebItemModules;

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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Onboarding on a new installation: the "add a workflow" hint on a user's new page, the spaces a workflow may be
 * added to, the onboarding page and its top-bar items.
 */
class OnboardingTest extends HostedPluginTest {

    /**
     * Sends a GET as the user, with the user name also used as password as for the seeded users. A
     * null user sends no Authorization header, which is how the anonymous 401 case below is made.
     */
    private HttpResponse<String> get(String user, String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theHintShowsOnTheCreatorsNewPageUntilDismissed() throws Exception {
        start(true, null);
        long pageId = createPage("alice", "New page", null);
        UserAccessor users = host.get(UserAccessor.class);
        ConfluenceUser alice = users.getUserByName("alice");
        OnboardingManager onboarding = bean(OnboardingManager.class);

        // Sets the thread's current user, which getSpacesForCurrentUser reads below.
        signIn("alice");
        assertTrue(onboarding.showPage(alice, page(pageId)));
        assertFalse(onboarding.showPage(users.getUserByName("bob"), page(pageId)));
        // After this call the hint stays hidden for alice, even on her own new page.
        onboarding.savePageHideCheck(alice);
        assertFalse(onboarding.showPage(alice, page(pageId)));

        // alice is offered no spaces, while admin gets DOC as the only entry.
        assertEquals(List.of(), onboarding.getSpacesForCurrentUser());
        signIn("admin");
        assertEquals(List.of("DOC"), onboarding.getSpacesForCurrentUser().stream().map(space -> space.key).collect(Collectors.toList()));
    }

    @Test
    void theOnboardingPageAndItsTopBarItemsAreForSignedInUsers() throws Exception {
        // Started without a licence, yet the page and the items below are still served.
        start(false, null);
        HttpResponse<String> response = get("alice", "/plugins/workflows/onboarding.action?key=DOC");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("Space: Documentation"), response.body());
        assertEquals(401, get(null, "/plugins/workflows/onboarding.action").statusCode());

        WebItemModules items = new WebItemModules(host);
        signIn("alice");
        // With a space in context the space item is shown; without one, the general top-bar item.
        assertEquals(List.of("onboarding-top-bar-space"), linkIds(items.getItems("system.header", null, space(), host.get(UserAccessor.class).getUserByName("alice"), Map.of())));
        assertEquals(List.of("onboarding-top-bar"), linkIds(items.getItems("system.header", null, null, host.get(UserAccessor.class).getUserByName("alice"), Map.of())));
        // Clearing the thread's user and passing no user leaves no items.
        AuthenticatedUserThreadLocal.set(null);
        assertEquals(List.of(), linkIds(items.getItems("system.header", null, space(), null, Map.of())));
    }

    private static List<String> linkIds(List<WebItemModules.ShownItem> items) {
        return items.stream().map(WebItemModules.ShownItem::linkId).collect(Collectors.toList());
    }
}
