/*
 * Checks two behaviours of the started plugin. A workflow with status updating on rewrites the
 * page's status macro to follow its state. A value stored on the page itself hides the same key
 * from the page's properties table until that value is removed.
 */
package com.brineren.confluence.metadata;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.ipc.ValueAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;

import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Page metadata: a page's own values before its page properties, and the status macro that follows the page's state.
 */
class PageMetadataTest extends HostedPluginTest {

    /**
     * Only the content is URL-encoded; the title goes into the form as given, so callers pass
     * titles without spaces or form characters. Unlike the base class's createPage, this one sets
     * the content.
     */
    private long createPage(String title, String content) throws Exception {
        return post("alice", "createpage.action", "spaceKey=DOC&title=" + title + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
    }

    @Test
    void theStatusMacroFollowsTheStateWhenTheWorkflowSaysSo() throws Exception {
        start(true, "{workflow:name=Review|updatestatus=true}{state:Draft|approved=Approved}{approval:Review}{state}"
                + "{state:Approved|final=true}{state}{workflow}");
        long pageId = createPage("Spec", "intro {status:title=new|colour=Grey} {status:title=other}");
        // Only the first status macro is rewritten: the new page is in Draft, so that macro's
        // title and colour change while the second macro stays as written.
        assertEquals("intro {status:title=Draft|colour=Yellow} {status:title=other}", page(pageId).getBodyAsString());

        // Approving Review as bob moves the page to Approved, which rewrites the same macro again.
        bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, "fine", host.get(UserAccessor.class).getUserByName("bob"),
                false, false, false, true);
        assertEquals("intro {status:title=Approved|colour=Green} {status:title=other}", page(pageId).getBodyAsString());
    }

    @Test
    void aPagesOwnValueComesBeforeItsPageProperty() throws Exception {
        start(true, null);
        long pageId = createPage("Spec", "{details}\n|owner|alice|\n|reviewer|[~bob]|\n{details}");
        ValueAccessor values = bean(ValueAccessor.class);
        assertEquals("alice", values.getValue(page(pageId), "owner", 0));
        // An unknown key yields an empty string, not null.
        assertEquals("", values.getValue(page(pageId), "missing", 0));

        values.setValue(page(pageId), "owner", "carol");
        assertEquals("carol", values.getValue(page(pageId), "owner", 0));
        values.removeValue(page(pageId), "owner");
        // Once the page's own value is removed, the page property shows through again.
        assertEquals("alice", values.getValue(page(pageId), "owner", 0));
        assertTrue(values.getValue(page(pageId), "reviewer", 0).contains("bob"));
    }
}
