// Stand-in for Confluence's long running task manager: runs each task once, one at a time, on a background thread,
// as the user who started it, and keeps it by id so its progress can be read.
package hoststub.task;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HostLongRunningTaskManager implements LongRunningTaskManager {
    private static final Logger log = LoggerFactory.getLogger(HostLongRunningTaskManager.class);

    private final Map<LongRunningTaskId, LongRunningTask> tasks = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "host-long-running-task");
        thread.setDaemon(true);
        return thread;
    });

    /** interrupts the running task and drops the waiting ones: the host stops */
    public void stop() {
        executor.shutdownNow();
    }

    @Override
    public LongRunningTaskId startLongRunningTask(User user, LongRunningTask task) {
        LongRunningTaskId id = LongRunningTaskId.newInstance();
        tasks.put(id, task);
        log.info("starting long running task {} ({}) for {}", id, task.getName(), user == null ? "anonymous" : user.getName());
        executor.submit(() -> {
            AuthenticatedUserThreadLocal.set(user instanceof ConfluenceUser ? (ConfluenceUser) user : null);
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("long running task " + id + " failed", e);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        });
        return id;
    }

    /**
     * @return the task started under this id, or null
     */
    public LongRunningTask getLongRunningTask(LongRunningTaskId id) {
        return tasks.get(id);
    }

    /**
     * @return the task started under the id of this text form (the one clients poll with), or null
     */
    public LongRunningTask getLongRunningTask(String id) {
        return tasks.entrySet().stream().filter(task -> task.getKey().toString().equals(id)).map(Map.Entry::getValue)
                .findFirst().orElse(null);
    }
}
