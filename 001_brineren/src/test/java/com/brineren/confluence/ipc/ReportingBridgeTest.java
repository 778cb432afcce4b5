/*
 * Checks the macros that bridge the workflow to report tables. Each report markup is saved as a
 * new page, its view is fetched as admin, and the HTML rows are read with regexes into "cell |
 * cell" strings. The second test renders the markup through the host renderer instead and strips
 * all tags from the rows. In both tests one page is approved, so tables can be filtered by Draft
 * or Published and a page's own state history can be listed.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.HostedPluginTest;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The bridge to the Reporting plugin: report tables list pages by their workflow state through the workflow
 * supplier, the workflow filter and the workflow reporter.
 */
class ReportingBridgeTest extends HostedPluginTest {
    /**
     * The lazy groups stop each match at its first closing tag. CELL also drops an optional p
     * wrapper around the cell text.
     */
    private static final Pattern ROW = Pattern.compile("<tr class=\"report-row\">(.*?)</tr>");
    private static final Pattern CELL = Pattern.compile("<td>(?:<p>)?(.*?)(?:</p>)?</td>");

    /**
     * Counts the report pages, so each one gets a distinct title. Those pages are also DOC pages
     * and show up in the state listings.
     */
    private int reports;

    /** the rows of the report table in the view of a new page "Report N", each as "cell | cell" */
    private List<String> reportRows(String report) throws Exception {
        // The pre-increment makes the first report page "Report 1".
        long pageId = post("admin", "createpage.action", "spaceKey=DOC&title=Report+" + ++reports + "&content="
                + URLEncoder.encode(report, StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        String view = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        List<String> rows = new ArrayList<>();
        Matcher row = ROW.matcher(view);
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher cell = CELL.matcher(row.group(1));
            while (cell.find()) {
                cells.add(cell.group(1));
            }
            rows.add(String.join(" | ", cells));
        }
        return rows;
    }

    @Test
    void aReportTableListsPagesByWorkflowState() throws Exception {
        start(true, "{workflow:name=Review}{state:Draft|approved=Published}{approval:Check}{state}{state:Published|final=true}{state}{workflow}");
        createPage("alice", "Alpha", null);
        long beta = createPage("alice", "Beta", null);
        bean(ApprovalManager.class).approvePage(page(beta), "Check", true, "fine", host.get(UserAccessor.class).getUserByName("bob"),
                false, false, false, true);

        String columns = "{report-column:title=Page}{report-info:content:title}{report-column}"
                + "{report-column:title=State}{report-info:workflow:state > name}{report-column}";
        assertEquals(List.of("Beta | Published"),
                reportRows("{report-table}{content-reporter:space=DOC}{workflow-filter:state=Published}{content-reporter}" + columns + "{report-table}"));
        // Report pages start in Draft too. "Report 2" is the very page that renders this table,
        // and "Report 1" is the one from the previous query.
        assertEquals(List.of("Alpha | Draft", "Beta | Published", "Report 1 | Draft", "Report 2 | Draft"),
                reportRows("{report-table}{content-reporter:space=DOC}{workflow-filter:state=Draft, Published}{content-reporter}" + columns + "{report-table}"));
        // The workflow reporter selects pages by state on its own, without a content reporter.
        assertEquals(List.of("Beta | Published"),
                reportRows("{report-table}{workflow-reporter:states=Published}{workflow-reporter}" + columns + "{report-table}"));
    }

    @Test
    void aPagesStatesAreReportedFromItsHistory() throws Exception {
        start(true, "{workflow:name=Review}{state:Draft|approved=Published}{approval:Check}{state}{state:Published|final=true}{state}{workflow}");
        long pageId = createPage("alice", "Alpha", null);
        bean(ApprovalManager.class).approvePage(page(pageId), "Check", true, "fine", host.get(UserAccessor.class).getUserByName("bob"),
                false, false, false, true);
        // The local reporter lists the states in the page's own history, one row for each state.
        String report = "{report-table}{local-reporter:workflow:states > all}{local-reporter}"
                + "{report-column:title=State}{report-info:name}{report-column}{report-column:title=By}{report-info:user}{report-column}{report-table}";
        String markup = host.getRenderer().convertWikiToXHtml(page(pageId).toPageContext(), report);
        Matcher row = ROW.matcher(markup);
        List<String> rows = new ArrayList<>();
        while (row.find()) {
            // Tags are replaced with spaces and whitespace runs are collapsed, leaving only the
            // cell texts.
            rows.add(row.group(1).replaceAll("<[^>]+>", " ").trim().replaceAll("\\s+", " "));
        }
        // The Draft row names its user. The Published row has an empty By cell, so only the state
        // name remains.
        assertEquals(List.of("Draft Alice Author", "Published"), rows);
    }
}
