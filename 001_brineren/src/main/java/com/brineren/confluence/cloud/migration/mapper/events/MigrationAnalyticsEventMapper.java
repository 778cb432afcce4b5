/*
 * Converts a stored AnalyticsEventRecord into a MigrationAnalyticsEvent, copying the timestamp as
 * is and parsing the type string with CloudMigEvent.fromString.
 */
package com.brineren.confluence.cloud.migration.mapper.events;

import com.brineren.confluence.cloud.migration.entity.events.AnalyticsEventRecord;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;

public class MigrationAnalyticsEventMapper {
    public static MigrationAnalyticsEvent fromRecordToModel(AnalyticsEventRecord analyticsEventRecord) {
        MigrationAnalyticsEvent migrationAnalyticsEvent = new MigrationAnalyticsEvent();
        migrationAnalyticsEvent.setEventTimestamp(analyticsEventRecord.getEventTimestamp());
        // An unrecognised or differently cased type string, such as "screen", yields a null
        // eventType rather than an exception.
        migrationAnalyticsEvent.setEventType(MigrationAnalyticsEvent.CloudMigEvent.fromString(analyticsEventRecord.getEventType()));

        return migrationAnalyticsEvent;
    }
}
