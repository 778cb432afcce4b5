// Stand-in for Confluence's manager that runs long running tasks in the background for a user.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

public interface LongRunningTaskManager {
    LongRunningTaskId startLongRunningTask(User user, LongRunningTask task);
}
