// Stand-in for atlassian-scheduler's outcome of a job run.
package com.atlassian.scheduler.status;

public enum RunOutcome {
    SUCCESS, UNAVAILABLE, ABORTED, FAILED
}
