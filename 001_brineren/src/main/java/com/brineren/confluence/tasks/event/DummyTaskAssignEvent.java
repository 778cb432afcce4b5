/*
 * Assign event with no real assignment: it can be built from just a task name and an optional
 * state name. getAssignable and getAssignment return null, and isAtTaskCreation is false.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.tasks.model.Assignable;

public class DummyTaskAssignEvent extends DummyTaskEvent implements TaskAssignEvent {

    public DummyTaskAssignEvent(String taskName) {
        super(taskName);
    }
    public DummyTaskAssignEvent(String taskName, String state) {
        super(taskName, state);
    }

    @Override
    public Assignable getAssignable() {
        return null;
    }

    @Override
    public Assignment getAssignment() {
        return null;
    }

    @Override
    public boolean isAtTaskCreation() {
        return false;
    }
}
