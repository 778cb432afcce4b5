// Stand-in for Atlassian core's long running task: a named job run once in the background.
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable {
    String getName();
}
