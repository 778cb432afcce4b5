/*
 * Tests the space's workflow report page and tasks report page by requesting them over HTTP as
 * different users, after the shared three-page setup. A saved column setting is stored for space
 * DOC first, so the page's data-column-settings must include it. The test checks the report's
 * escaped JSON data attributes, the CQL of bob's tasks report, a 404 for an unknown space key and
 * a 401 for the user nobody.
 */
package com.brineren.confluence.workflowreports;

import com.brineren.confluence.adhoc.dao.SpaceUIConfigDao;
import com.brineren.confluence.workflowreports.model.SpaceReportColumn;
import com.brineren.confluence.workflowreports.model.SpaceReportSettings;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The space's workflow report page and tasks report page.
 */
class SpaceReportPagesTest extends ReportPagesTest {

    @Test
    void theSpaceReportOffersTheSpaceStatesWorkflowsAndSavedColumns() throws Exception {
        startWithThreePages();
        // Saves dueDate as shown at position 0; the check below expects it back after title, which
        // was not saved but still comes out true.
        bean(SpaceUIConfigDao.class).setSpaceUIConfig("DOC", new SpaceReportSettings(Map.of("dueDate", new SpaceReportColumn(true, 0)), null));

        String report = get("alice", "/spaces/workflowreport.action?key=DOC").body();
        // The attributes hold JSON escaped for HTML, so quotes arrive as &quot;, and the states
        // are listed alphabetically.
        assertTrue(report.contains("data-states=\"[&quot;Approved&quot;, &quot;Draft&quot;, &quot;Review&quot;]\""), report);
        assertTrue(report.contains("data-workflows=\"[{&quot;name&quot;:&quot;Review&quot;,&quot;states&quot;:[&quot;Draft&quot;,"), report);
        assertTrue(report.contains("data-column-settings=\"{&quot;title&quot;:true,&quot;dueDate&quot;:true,"), report);

        // The tasks report filters on bob's user key, not on his user name.
        assertTrue(get("bob", "/spaces/tasksreport.action?key=DOC").body().contains("taskAssignee IN (&quot;" + userKey("bob") + "&quot;)"));
        assertEquals(404, get("alice", "/spaces/workflowreport.action?key=NOPE").statusCode());
        assertEquals(401, get("nobody", "/spaces/workflowreport.action?key=DOC").statusCode());
    }
}
