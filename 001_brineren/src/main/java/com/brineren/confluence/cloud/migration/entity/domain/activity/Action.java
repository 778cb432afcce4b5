package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

import java.util.List;

/**
 * "Action" schema
 * Schema for specifying an Action
 */
@Data
public class Action {
    /**
     * The type of action that the migration tool can handle.
     */
    private ActionType actionType;

    /**
     * The actual performer of the action.
     */
    private Actor performer;

    /**
     * The actuated elements, serialised as a string.
     */
    private String actuatedElements;

    /**
     * Lombok includes this list in equals and hashCode, so detail order affects equality.
     */
    private List<ActionDetail> actionDetails;

}
