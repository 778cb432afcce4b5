// Stand-in for Confluence's base of long running tasks: run() calls runInternal(), progress is kept in a meter, and a
// logger of the task's class is at hand.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask {
    protected final ProgressMeter progress = new ProgressMeter();
    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public final void run() {
        runInternal();
    }

    protected abstract void runInternal();

    public ProgressMeter getProgressMeter() {
        return progress;
    }
}
