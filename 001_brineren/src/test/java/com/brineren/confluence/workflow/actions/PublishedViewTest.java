/*
 * Exercises the published view over HTTP against the running host. publishAndEdit builds the
 * shared scenario, and each test calls it first because it also sets the pageId field that attach
 * and the assertions read. The tests then request pages, exports and file versions as different
 * users, with basic credentials whose password equals the user name. The PUBLISHING workflow sends
 * an approved page to Published and an updated Published page back to Review. After the last edit
 * the page therefore has an approved version and a newer draft.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;

import hoststub.content.HostAttachmentManager;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A page approved at version 2 and edited to version 3, in a space whose workflow requires final approval: what
 * readers, editors and exports see of it, and what becomes of its history.
 */
class PublishedViewTest extends HostedPluginTest {
    private static final String PUBLISHING = String.join("\n",
            "{workflow:name=Publishing}",
            "{state:Review|approved=Published}",
            "{approval:Review}",
            "{state}",
            "{state:Published|final=true|updated=Review}",
            "{state}",
            "{workflow}");

    /**
     * Set by publishAndEdit and read by attach, so attach only works after the page has been
     * created.
     */
    private long pageId;

    /** Handbook: version 2 approved with plan.png and the diagram "flow" at version 1, both attached again later, then version 3 */
    private void publishAndEdit() throws Exception {
        start(true, PUBLISHING);
        pageId = createPage("alice", "Handbook", null);
        // An explicit edit permission for alice makes her the editor in the assertions, while bob
        // is treated as a reader without draft access.
        host.get(ContentPermissionManager.class).addContentPermission(
                ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION, host.get(UserAccessor.class).getUserByName("alice")), page(pageId));
        // Files attached before the approved edit give the published view version 1 of plan.png
        // and of the diagram, which later assertions look for.
        attach("plan.png");
        attach("flow");
        // The approved text embeds the image and the diagram macro, so the published view and the
        // export show which attachment versions belong to it.
        edit("alice", pageId, "approved text !plan.png!\n\n{gliffy:name=flow}");
        // admin approves this version, which moves the page to Published.
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, "fine", host.get(UserAccessor.class).getUserByName("admin"),
                false, false, false, true);
        attach("plan.png");
        attach("flow");
        // This edit sends the page back to Review and becomes the draft a reader must not see.
        edit("alice", pageId, "new draft text");
    }

    /**
     * Adds a bare Attachment carrying only a title to the current page through the host stub's
     * manager.
     */
    private void attach(String fileName) {
        Attachment attachment = new Attachment();
        attachment.setTitle(fileName);
        ((HostAttachmentManager) host.get(AttachmentManager.class)).addAttachment(page(pageId), attachment);
    }

    /**
     * Sends a GET with basic credentials user:user; extra headers come as name, value pairs and
     * are set only when given, because HttpRequest.Builder.headers throws on an empty array.
     */
    private HttpResponse<String> get(String user, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aReaderWithoutDraftAccessSeesThePublishedVersionAndTheEditorTheDraft() throws Exception {
        publishAndEdit();
        String view = "/pages/viewpage.action?pageId=" + pageId;

        // bob asking for the draft is redirected with 302 to releaseview, which keeps draft=true
        // in its query.
        HttpResponse<String> reader = get("bob", view + "&draft=true");
        assertEquals(302, reader.statusCode());
        String released = reader.headers().firstValue("Location").orElseThrow();
        assertTrue(released.endsWith("/pages/releaseview.action?pageId=" + pageId + "&draft=true"), released);
        // Following the Location by raw path and query, bob gets the approved text, the Published
        // label and the first version of plan.png.
        String published = get("bob", URI.create(released).getRawPath() + "?" + URI.create(released).getRawQuery()).body();
        assertTrue(published.contains("approved text"), published);
        assertFalse(published.contains("new draft text"));
        assertTrue(published.contains("Published: Published"), published);
        // (?s) lets .* cross line breaks; the approval id must be a positive number without a
        // leading zero.
        assertTrue(published.matches("(?s).*data-approval-id=\"[1-9][0-9]*\".*"), published);
        assertTrue(published.contains("/download/attachments/" + pageId + "/plan.png?version=1"), published);
        // The public display URL serves the approved text as well.
        assertTrue(get("bob", "/display/public/DOC/Handbook").body().contains("approved text"));

        // alice gets 200 with the draft and a cookie that records her draft choice for this page.
        HttpResponse<String> editor = get("alice", view + "&draft=true");
        assertEquals(200, editor.statusCode());
        assertTrue(editor.body().contains("new draft text"), editor.body());
        String cookie = editor.headers().firstValue("Set-Cookie").orElseThrow();
        assertTrue(cookie.startsWith("brineren.awp.view." + pageId + "=draft"), cookie);
        // Sending back only the cookie's name=value part keeps her on the draft without the draft
        // parameter; without the cookie the plain view redirects her too.
        assertTrue(get("alice", view, "Cookie", cookie.split(";")[0]).body().contains("new draft text"));
        assertEquals(302, get("alice", view).statusCode());
    }

    @Test
    void theExportCarriesThePublishedVersionWithItsDiagramVersion() throws Exception {
        publishAndEdit();
        // The PDF export for bob carries the approved text and the diagram macro pinned to version
        // 1.
        String pdf = get("bob", "/spaces/flyingpdf/pdfpageexport.action?pageId=" + pageId).body();
        assertTrue(pdf.contains("approved text"), pdf);
        assertFalse(pdf.contains("new draft text"));
        assertTrue(pdf.contains("{gliffy:name=flow|version=1}"), pdf);
        // With the same publishedView=false, the exportword endpoint answers bob with the approved
        // text but alice with the draft, so the user decides the result.
        assertTrue(get("bob", "/exportword?pageId=" + pageId + "&publishedView=false").body().contains("approved text"));
        assertTrue(get("alice", "/exportword?pageId=" + pageId + "&publishedView=false").body().contains("new draft text"));
    }

    @Test
    void theDraftLozengeAndTheNoDraftMessageShowAsMarkup() throws Exception {
        publishAndEdit();
        String draft = get("alice", "/exportword?pageId=" + pageId + "&publishedView=false").body();
        // alice's draft export carries the status lozenge as a pagestatus storage-format macro
        // inside a div.
        assertTrue(draft.contains("<div><ac:structured-macro ac:name=\"pagestatus\" ac:schema-version=\"1\"/></div>"), draft);
        long unpublished = createPage("alice", "Unpublished", null);
        host.get(ContentPermissionManager.class).addContentPermission(
                ContentPermission.createUserPermission(ContentPermission.EDIT_PERMISSION, host.get(UserAccessor.class).getUserByName("alice")), page(unpublished));
        // On a page that has an editor but no approval, bob's view contains the not-permitted
        // block instead of the content.
        String view = get("bob", "/pages/viewpage.action?pageId=" + unpublished).body();
        assertTrue(view.contains("<div id=\"workflow_page_not_permitted\""), view);
    }

    @Test
    void theHistoryOfAWorkflowPageStaysAndItsFilesHideFromThePublishedView() throws Exception {
        publishAndEdit();
        // Version 1 is a historical page with its own id, which is what the removal action takes.
        long version1 = host.get(PageManager.class).getPageByVersion(page(pageId), 1).getId();
        HttpResponse<String> removal = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(host.getBaseUrl() + "/pages/removehistoricalversion.action?pageId=" + version1))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // Removing it as alice must fail with 400, and version 1 must still exist afterwards.
        assertEquals(400, removal.statusCode(), removal.body());
        assertNotNull(host.get(PageManager.class).getPageByVersion(page(pageId), 1));

        long planId = host.get(AttachmentManager.class).getAttachment(page(pageId), "plan.png").getId();
        String versions = "/rest/files/1.0/files/" + planId + "/versions";
        // Asked from the public display page, plan.png's version list is empty; asked from the
        // normal view page, the same call gives 404, so the answer hangs on the Referer header.
        assertEquals("{\"results\":[]}", get("bob", versions, "Referer", host.getBaseUrl() + "/display/public/DOC/Handbook").body());
        assertEquals(404, get("bob", versions, "Referer", host.getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId).statusCode());
    }
}
