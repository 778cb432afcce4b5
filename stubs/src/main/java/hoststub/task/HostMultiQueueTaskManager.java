// Stand-in for Confluence's multi-queue task manager: named in-memory task queues. Confluence runs the queues from
// a scheduled job; here they run when flush() or flush(name) is called.
package hoststub.task;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostMultiQueueTaskManager implements MultiQueueTaskManager {
    private final Map<String, TaskQueue> queues = new ConcurrentHashMap<>();

    @Override
    public void addTaskQueue(String name, TaskQueue taskQueue) {
        queues.put(name, taskQueue);
    }

    @Override
    public TaskQueue getTaskQueue(String name) {
        return queues.get(name);
    }

    @Override
    public void addTask(String queueName, Task task) {
        TaskQueue queue = queues.get(queueName);
        if (queue == null) {
            throw new IllegalArgumentException("no task queue " + queueName);
        }
        queue.addTask(task);
    }

    /** runs the waiting tasks of the queue of that name, if there is one */
    public void flush(String name) {
        TaskQueue queue = queues.get(name);
        if (queue != null) {
            queue.flush();
        }
    }

    /** runs the waiting tasks of every queue */
    public void flush() {
        queues.values().forEach(TaskQueue::flush);
    }
}
