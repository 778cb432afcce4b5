/*
 * Due-date-expired event built from a task name and an optional state name, with no page.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.workflow.event.TaskDueDateExpiredEvent;

public class DummyTaskDueDateExpiredEvent extends DummyTaskEvent implements TaskDueDateExpiredEvent {
    public DummyTaskDueDateExpiredEvent(String taskName) {
        super(taskName);
    }
    public DummyTaskDueDateExpiredEvent(String taskName, String state) {
        super(taskName, state);
    }
}
