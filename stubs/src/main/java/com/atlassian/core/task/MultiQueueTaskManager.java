// Stand-in for Atlassian core's manager of named task queues.
package com.atlassian.core.task;

public interface MultiQueueTaskManager {
    void addTaskQueue(String name, TaskQueue taskQueue);

    /** @return the queue of that name, or null */
    TaskQueue getTaskQueue(String name);

    /** adds the task to the queue of that name, which must exist */
    void addTask(String queueName, Task task);
}
