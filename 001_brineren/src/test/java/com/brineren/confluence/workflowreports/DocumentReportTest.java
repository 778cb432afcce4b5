/*
 * Searches the document report REST endpoint as alice with CQL over the three report pages. It
 * checks row fields, totals and title order, then a malformed query and a call with no user.
 */
package com.brineren.confluence.workflowreports;

import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The document report REST: the rows of the pages a CQL query finds.
 */
class DocumentReportTest extends ReportPagesTest {

    /**
     * URL-encodes the CQL and asks for at most 10 rows with the workflow content properties
     * expanded.
     */
    private HttpResponse<String> search(String cql) throws Exception {
        return rest("GET", "alice", "/report/search?limit=10&expand=metadata.properties.comalaworkflows&cql="
                + URLEncoder.encode(cql, StandardCharsets.UTF_8), null);
    }

    @Test
    void aCqlQueryGivesTheRowsOfThePagesItFinds() throws Exception {
        startWithThreePages();
        HttpResponse<String> approvedOnly = search("pagestate = \"Approved\"");
        assertEquals(200, approvedOnly.statusCode(), approvedOnly.body());
        assertTrue(approvedOnly.body().contains("\"title\":\"Approved page\"") && approvedOnly.body().contains("\"totalSize\":1"), approvedOnly.body());
        assertTrue(approvedOnly.body().contains("\"id\":" + approved) && approvedOnly.body().contains("\"currentState\":\"Approved\""), approvedOnly.body());

        // All three labelled pages match, and ORDER BY title places Approved page before Draft
        // page.
        String page2 = search("awphasworkflow = true AND label = \"report\" ORDER BY title").body();
        assertTrue(page2.contains("\"totalSize\":3") && page2.indexOf("Approved page") < page2.indexOf("Draft page"), page2);
        // A malformed query comes back as 500, and a call with no user as 401.
        assertEquals(500, search("pagestate ==").statusCode());
        assertEquals(401, rest("GET", null, "/report/search?cql=type%3Dpage", null).statusCode());
    }
}
