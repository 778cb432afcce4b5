// Stand-in for Atlassian core's default task queue: an in-memory first-in first-out list of tasks, run on flush.
package com.atlassian.core.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultTaskQueue implements TaskQueue {
    private static final Logger log = LoggerFactory.getLogger(DefaultTaskQueue.class);

    private final String name;
    private final List<Task> tasks = new ArrayList<>();

    public DefaultTaskQueue(String name) {
        this.name = name;
    }

    @Override
    public synchronized void addTask(Task task) {
        tasks.add(task);
    }

    /**
     * A task that fails is logged and dropped; the others still run. Tasks added while the queue is flushed wait
     * for the next flush.
     */
    @Override
    public void flush() {
        List<Task> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Task task : waiting) {
            try {
                task.execute();
            } catch (Exception e) {
                log.error("task " + task + " of queue " + name + " failed", e);
            }
        }
    }

    @Override
    public synchronized int size() {
        return tasks.size();
    }

    @Override
    public String toString() {
        return "TaskQueue[" + name + "]";
    }
}
