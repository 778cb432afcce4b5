// Stand-in for atlassian-scheduler's job runner: the work the scheduler runs for a job.
package com.atlassian.scheduler;

public interface JobRunner {
    /** @return how the run went; null counts as success */
    JobRunnerResponse runJob(JobRunnerRequest request);
}
