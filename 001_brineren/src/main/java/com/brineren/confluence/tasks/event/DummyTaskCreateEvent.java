/*
 * Creation event built from a task name and an optional state name alone.
 */
package com.brineren.confluence.tasks.event;

public class DummyTaskCreateEvent extends DummyTaskEvent implements TaskCreateEvent {

    public DummyTaskCreateEvent(String taskName) {
        super(taskName);
    }
    public DummyTaskCreateEvent(String taskName, String state) {
        super(taskName, state);
    }
}
