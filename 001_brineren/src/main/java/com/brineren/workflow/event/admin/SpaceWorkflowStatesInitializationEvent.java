package com.brineren.workflow.event.admin;

import com.atlassian.confluence.spaces.Space;

/**
 * The content of a space was set to a state by a space administrator.
 */
public interface SpaceWorkflowStatesInitializationEvent
{
    Space getSpace();

    String getStateName();

    /**
     * @return Whether content that already had a state was changed too
     */
    boolean isOverride();
}
