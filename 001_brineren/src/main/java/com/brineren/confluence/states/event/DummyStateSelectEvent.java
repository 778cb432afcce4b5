/*
 * A StateSelectEvent that carries no data: every accessor returns null, so any code that receives
 * it must handle a null state, assignment and comment.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

public class DummyStateSelectEvent extends ConfluenceEvent implements StateSelectEvent {
    public DummyStateSelectEvent() {
        // Uses a fresh Object as the event source when none is given.
        super(new Object());
    }
    public DummyStateSelectEvent(Object src) {
        super(src);
    }

    @Override
    public State getSelectedState() {
        return null;
    }

    @Override
    public Assignment getAssignment() {
        return null;
    }

    @Override
    public String getComment() {
        return null;
    }
}
