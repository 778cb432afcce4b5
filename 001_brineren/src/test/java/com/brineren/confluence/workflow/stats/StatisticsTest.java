/*
 * Runs the statistics job on demand through the host scheduler stub and reads back what it
 * gathered. It checks the space usage stat before and after a workflow is loaded and a page
 * created, and checks the analytics counts of active against total spaces and pages. With
 * statistics turned off, a run must leave nothing to read.
 */
package com.brineren.confluence.workflow.stats;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.workflow.WorkflowService;

import hoststub.scheduler.HostScheduler;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled statistics job and the analytics counts: spaces and pages with a workflow against all of them.
 */
class StatisticsTest extends HostedPluginTest {

    /**
     * Makes the host scheduler stub run the job with this id at once instead of waiting for its
     * schedule. It then reads what that run stored through popSystemStats, so each assertion below
     * reflects the run just made.
     */
    private Map<String, String> gather() {
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("workflowStatsGatherJobConfig"));
        return bean(WorkflowStatisticsManager.class).popSystemStats();
    }

    @Test
    void theJobGathersTheShareOfSpacesWithAWorkflowUnlessStatisticsAreOff() throws Exception {
        start(true, null);
        Map<String, String> stats = gather();
        // With no workflow loaded yet, the usage stat is USAGE_NONE. The licence type and the
        // tracked-plugin entry come from the same map of the same run.
        assertEquals(StatsGatheringJob.USAGE_NONE, stats.get(StatsGatheringJob.STAT_SPACE_USAGE));
        assertEquals("Commercial", stats.get(StatsGatheringJob.STAT_LICENSE_TYPE));
        assertTrue(stats.get(StatsGatheringJob.STAT_TRACKED_PLUGINS).contains("\"isInstalled\":\"Not Installed\""), stats.toString());

        // A one-state workflow in the space plus a new page is enough for the next run to report
        // the space as a dedicated workflow user.
        bean(WorkflowService.class).loadWorkflow(space(), "{workflow:name=Review}{state:Draft}{state}{workflow}");
        createPage("alice", "Spec", null);
        assertEquals(StatsGatheringJob.USAGE_DEDICATED, gather().get(StatsGatheringJob.STAT_SPACE_USAGE));

        DispatcherAnalyticsManager analytics = bean(DispatcherAnalyticsManager.class);
        assertEquals(1, analytics.getActiveSpaces());
        assertEquals(1, analytics.getTotalSpaces());
        assertEquals(1, analytics.getActivePages());
        // Total pages is 3 although this test creates only one page, so the count includes pages
        // already in the space. Only the created page counts as active.
        assertEquals(3, analytics.getTotalPages());

        // Once statistics are disabled, a run must gather an empty map.
        bean(WorkflowStatisticsManager.class).enableStats(false);
        assertTrue(gather().isEmpty());
    }
}
