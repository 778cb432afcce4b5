// Stand-in for atlassian-scheduler's request handed to a job runner for one run.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

import java.util.Date;

public interface JobRunnerRequest {
    JobId getJobId();

    Date getStartTime();

    /** true once someone asked this run to stop (e.g. the scheduler shuts down) */
    boolean isCancellationRequested();
}
