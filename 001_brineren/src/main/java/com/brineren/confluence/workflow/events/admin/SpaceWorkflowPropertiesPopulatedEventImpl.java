package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;

/**
 * The workflow content properties of a space's content were populated again.
 */
public class SpaceWorkflowPropertiesPopulatedEventImpl {
    private final Space space;

    public SpaceWorkflowPropertiesPopulatedEventImpl(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
