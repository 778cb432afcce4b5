/*
 * Carries a state chosen by hand for a page, with the assignment and comment chosen alongside it,
 * to listeners through the StateSelectEvent getters. It holds only the chosen State definition,
 * not a PageState entry of the page's history.
 */
package com.brineren.confluence.states.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;

/**
 * A state was manually selected.
 */
public class PageStateSelectEvent extends PageEvent implements StateSelectEvent {
    private final State selectedState;
    private final Assignment assignment;
    private final String comment;

    /**
     * The comment comes before the assignment here, the reverse of the field order, so callers
     * must pass them in this order.
     */
    public PageStateSelectEvent(Object src, Page page, State selectedState, String comment, Assignment assignment) {
        super(src, page);
        this.selectedState = selectedState;
        this.assignment = assignment;
        this.comment = comment;
    }

    @Override
    public State getSelectedState() {
        return selectedState;
    }

    @Override
    public Assignment getAssignment() {
        return assignment;
    }

    @Override
    public String getComment() {
        return comment;
    }
}
