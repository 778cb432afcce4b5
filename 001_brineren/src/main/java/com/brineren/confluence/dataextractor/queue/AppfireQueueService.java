/*
 * Contract for adding tasks to named task queues and for finding or creating those queues.
 */
package com.brineren.confluence.dataextractor.queue;

import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;

public interface AppfireQueueService {
    void addTask(String name, Task task);

    TaskQueue getTaskQueue(String name);

    TaskQueue addTaskQueue(String name);
}
