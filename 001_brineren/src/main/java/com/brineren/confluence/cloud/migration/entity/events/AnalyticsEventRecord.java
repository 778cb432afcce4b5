/*
 * Immutable pair of an event timestamp and an event type string, as returned by the analytics
 * event accessor and turned into a MigrationAnalyticsEvent by MigrationAnalyticsEventMapper.
 */
package com.brineren.confluence.cloud.migration.entity.events;

public class AnalyticsEventRecord {
    private final Long eventTimestamp;
    private final String eventType;

    public Long getEventTimestamp() {
        return eventTimestamp;
    }

    public String getEventType() {
        return eventType;
    }

    public AnalyticsEventRecord(Long eventTimestamp, String eventType) {
        this.eventTimestamp = eventTimestamp;
        this.eventType = eventType;
    }
}
