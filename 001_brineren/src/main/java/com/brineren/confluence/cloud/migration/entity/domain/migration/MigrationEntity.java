/*
 * One content item to migrate: its id, a restriction flag, a space key and the activities recorded
 * for it.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import lombok.Data;

import java.util.HashSet;
import java.util.Set;

/**
 * Content to migrate together with its activities.
 */
@Data
public class MigrationEntity {
    private String contentId;
    private boolean isRestricted;
    private String spaceKey;
    /**
     * Starts empty rather than null, and equal Activity values, compared field by field through
     * Lombok, collapse into one entry.
     */
    private Set<Activity> activities = new HashSet<>();
}
