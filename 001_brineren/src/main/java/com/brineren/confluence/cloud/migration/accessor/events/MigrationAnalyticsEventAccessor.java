package com.brineren.confluence.cloud.migration.accessor.events;

import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;

/**
 * Reads the analytics events the migration assistant keeps.
 */
public interface MigrationAnalyticsEventAccessor {
    /**
     * The newest event of the type, or null when there is none.
     */
    AnalyticsEventRecord getLatestMigEventByEventType(String eventType);
}
