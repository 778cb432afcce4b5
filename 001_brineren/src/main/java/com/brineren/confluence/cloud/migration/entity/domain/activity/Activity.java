package com.brineren.confluence.cloud.migration.entity.domain.activity;

import lombok.Data;

/**
 * "Activity" schema
 * Schema for specifying an activity
 */
@Data
public class Activity {
    /**
     * The object acted upon on server that is equivalent to the target on cloud
     */
    private Target serverTarget;

    /**
     * The equivalent of serverTarget on cloud
     */
    private Target cloudTarget;

    /**
     * Timestamp of the action.
     */
    private long moment;

    /**
     * Lombok equality covers every field, including this one; activities are kept in a HashSet.
     */
    private Action action;
}
