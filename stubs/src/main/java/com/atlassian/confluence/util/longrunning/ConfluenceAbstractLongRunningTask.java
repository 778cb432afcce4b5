// Stand-in for Confluence's base of long running tasks: run() calls runInternal(), progress is kept in a meter.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

public abstract class ConfluenceAbstractLongRunningTask implements LongRunningTask {
    protected final ProgressMeter progress = new ProgressMeter();

    @Override
    public final void run() {
        runInternal();
    }

    protected abstract void runInternal();

    public ProgressMeter getProgressMeter() {
        return progress;
    }
}
