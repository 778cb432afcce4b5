/*
 * Routes tasks into named queues of the platform's MultiQueueTaskManager. The first time a task is
 * added under a name, it creates a DefaultTaskQueue for that name.
 */
package com.brineren.confluence.dataextractor.queue;

import com.atlassian.core.task.DefaultTaskQueue;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.TaskQueue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class DefaultAppfireQueueService implements AppfireQueueService {

    private final MultiQueueTaskManager multiQueueTaskManager;

    public DefaultAppfireQueueService(@ComponentImport MultiQueueTaskManager multiQueueTaskManager) {
        this.multiQueueTaskManager = multiQueueTaskManager;
    }

    @Override
    public void addTask(final String name, final Task task) {
        TaskQueue taskQueue = getTaskQueue(name);
        // A missing queue is registered first, so the manager already holds a queue under this
        // name when the task is handed over.
        if (taskQueue == null) {
            addTaskQueue(name);
        }

        multiQueueTaskManager.addTask(name, task);
    }

    @Override
    public TaskQueue getTaskQueue(final String name) {
        return multiQueueTaskManager.getTaskQueue(name);
    }

    @Override
    public TaskQueue addTaskQueue(final String name) {
        TaskQueue taskQueue = new DefaultTaskQueue(name);
        multiQueueTaskManager.addTaskQueue(name, taskQueue);
        // Returns the queue as the manager now reports it, not the local instance, so callers see
        // whatever the manager actually stored.
        return getTaskQueue(name);
    }
}
