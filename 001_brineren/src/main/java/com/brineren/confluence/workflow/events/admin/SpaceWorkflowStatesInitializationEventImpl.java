/*
 * Plain holder of a space, the state name applied to its content and an override flag. It has no
 * Confluence event superclass and so no source object.
 */
package com.brineren.confluence.workflow.events.admin;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;

/**
 * The content of a space was set to a state by the space's state initialisation task.
 */
public class SpaceWorkflowStatesInitializationEventImpl implements SpaceWorkflowStatesInitializationEvent {
    private final Space space;
    private final String stateName;
    private final boolean override;

    public SpaceWorkflowStatesInitializationEventImpl(Space space, String stateName, boolean override) {
        this.space = space;
        this.stateName = stateName;
        this.override = override;
    }

    @Override
    public Space getSpace() {
        return space;
    }

    @Override
    public String getStateName() {
        return stateName;
    }

    /**
     * Returns the flag exactly as the constructor received it; this class gives it no meaning of
     * its own.
     */
    @Override
    public boolean isOverride() {
        return override;
    }
}
