package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;

/**
 * The workflow history of a space's content was cleared.
 */
public class SpaceWorkflowHistoryClearedEventImpl {
    private final Space space;

    public SpaceWorkflowHistoryClearedEventImpl(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
