/*
 * Tests the report macros by rendering a page "Reports" that holds five of them in wiki markup,
 * viewed as bob. For the interactive reports, rowsOf reads the CQL the report carries in its
 * data-cql attribute and runs it through the report search REST endpoint. The statistics report is
 * checked for its totals and per-state counts. The page's PDF export must list the rows and drop
 * the interactive markup. Later edits check how a custom cql with OR is combined with the report's
 * own condition, and that bad parameters render the macro's error text.
 */
package com.brineren.confluence.workflowreports;

import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The report macros on a page: the interactive reports carry the CQL their rows come from, the statistics and the
 * exported reports list their rows, and bad parameters give the macro's error.
 */
class WorkflowReportMacrosTest extends ReportPagesTest {

    /** the titles the document report REST gives for the CQL of the report of that class in the view */
    private String rowsOf(String view, String reportClass) throws Exception {
        // The report class follows "workflow-report " in the class attribute; only the first match
        // is read, so each report class should appear once in the view.
        Matcher cql = Pattern.compile("class=\"workflow-report " + reportClass + "\" data-cql=\"([^\"]*)\"").matcher(view);
        // On failure the whole view is printed, to show what markup was rendered instead.
        assertTrue(cql.find(), view);
        // The attribute value is HTML-escaped, so &quot; is turned back into a quote before
        // URL-encoding; ORDER BY title is appended so the joined titles come out in a fixed order.
        String report = rest("GET", "bob", "/report/search?limit=10&expand=metadata.properties.comalaworkflows&cql=" + URLEncoder.encode(cql.group(1).replace("&quot;", "\"") + " ORDER BY title",
                StandardCharsets.UTF_8), null).body();
        // Collects every "title" value of the JSON body in order and joins them with commas, e.g.
        // "Draft page,Review page".
        return String.join(",", Pattern.compile("\"title\":\"([^\"]*)\"").matcher(report).results().map(m -> m.group(1)).toArray(String[]::new));
    }

    @Test
    void eachReportMacroRendersTheReportItAsksFor() throws Exception {
        startWithThreePages();
        long reports = createPage("alice", "Reports", null);
        // Macros are separated by blank lines and their parameters by |; every report here also
        // filters on label report.
        edit("alice", reports, "{workflow-states-report:columns=Title, State|label=report}\n\n{workflow-approvals-report:state=Review|label=report}\n\n"
                + "{workflow-actions-report:assignee=bob|label=report}\n\n{workflow-tasks-report:assignee=bob|label=report}\n\n"
                + "{document-stats-report:label=report}");

        String view = get("bob", "/pages/viewpage.action?pageId=" + reports).body();
        assertEquals("Approved page,Draft page,Review page", rowsOf(view, "workflow-states-report"));
        // The columns parameter "Title, State" becomes header cells with lowercase data-column
        // keys and the names as given.
        assertTrue(view.contains("<th data-column=\"title\">Title</th>\n<th data-column=\"state\">State</th>"), view);
        assertEquals("Review page", rowsOf(view, "workflow-approvals-report"));
        assertEquals("Draft page,Review page", rowsOf(view, "workflow-actions-report"));
        assertEquals("Draft page", rowsOf(view, "workflow-tasks-report"));
        // The statistics report counts 3 pages; Review holds 1 of them, and 33 is 1/3 of 100 as a
        // whole number.
        assertTrue(view.contains("data-total=\"3\"") && view.contains("data-state=\"Review\"><td>Review</td><td>1</td><td>33</td>"), view);

        // The PDF export writes the reports out as rows, so their contents can be checked in the
        // body without running the CQL.
        String pdf = get("bob", "/spaces/flyingpdf/pdfpageexport.action?pageId=" + reports).body();
        assertTrue(pdf.contains("<td>TASK Check links </td>") && pdf.contains(">Draft page</a>"), pdf);
        // The approvals report asks for state Review, so Approved page must not be listed.
        assertTrue(pdf.contains("<td>APPROVAL Review </td>") && pdf.contains(">Review page</a>") && !pdf.contains(">Approved page</a>"), pdf);
        // The Review row shows the state, pending, an empty cell and bob's display name; the
        // interactive states report's class must not appear in the export.
        assertTrue(pdf.contains("<td>Review</td>\n<td>pending</td>\n<td></td>\n<td>Bob Reviewer</td>") && !pdf.contains("workflow-states-report"), pdf);

        // a custom query with OR stays one condition beside the report's own
        edit("alice", reports, "{workflow-approvals-report:state=Review|cql=label = \"report\" OR title = \"Draft page\"}");
        // Draft page matches the OR branch but is not in state Review, so it stays out; if the OR
        // were not kept together, "state AND label OR title" would also bring in Draft page.
        assertEquals("Review page", rowsOf(get("bob", "/pages/viewpage.action?pageId=" + reports).body(), "workflow-approvals-report"));

        // An unknown column and maxItems=0 each make the macro render its error message in place
        // of the report.
        edit("alice", reports, "{workflow-approvals-report:columns=title,bogus}\n\n{workflow-actions-report:maxItems=0}");
        String errors = get("bob", "/pages/viewpage.action?pageId=" + reports).body();
        assertTrue(errors.contains("The report has no column bogus.") && errors.contains("must be at least 1"), errors);
    }
}
