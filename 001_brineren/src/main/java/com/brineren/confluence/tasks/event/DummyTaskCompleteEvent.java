/*
 * Completion event built from a task name and an optional state name, whose getCompletion returns
 * null.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.model.TaskCompletion;

public class DummyTaskCompleteEvent extends DummyTaskEvent implements TaskCompleteEvent {

    public DummyTaskCompleteEvent(String taskName) {
        super(taskName);
    }

    public DummyTaskCompleteEvent(String taskName, String state) {
        super(taskName, state);
    }


    @Override
    public TaskCompletion getCompletion() {
        return null;
    }

}
