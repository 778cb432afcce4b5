// Stand-in for Confluence's scheduled job manager: switches scheduled jobs on and off by id.
package com.atlassian.confluence.schedule.managers;

import com.atlassian.scheduler.config.JobId;

public interface ScheduledJobManager {
    void enable(JobId jobId);

    void disable(JobId jobId);
}
