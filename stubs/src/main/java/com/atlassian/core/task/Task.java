// Stand-in for Atlassian core's queued task: a unit of work a task queue runs when it is flushed.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
