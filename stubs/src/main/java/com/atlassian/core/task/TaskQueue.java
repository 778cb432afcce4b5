// Stand-in for Atlassian core's task queue: tasks wait in it until the queue is flushed.
package com.atlassian.core.task;

public interface TaskQueue {
    void addTask(Task task);

    /** runs the waiting tasks in the order they were added and empties the queue */
    void flush();

    int size();
}
