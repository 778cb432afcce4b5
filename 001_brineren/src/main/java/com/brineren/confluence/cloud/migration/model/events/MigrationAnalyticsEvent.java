/*
 * Models a migration analytics event as a timestamp plus a CloudMigEvent type, with mutable bean
 * accessors. The nested enum maps each constant to a string equal to its name. It carries both
 * Jackson 2 and codehaus Jackson annotations, so either library writes that string and reads it
 * back through fromString.
 */
package com.brineren.confluence.cloud.migration.model.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public class MigrationAnalyticsEvent {
    private Long eventTimestamp;
    private MigrationAnalyticsEvent.CloudMigEvent eventType;
    public MigrationAnalyticsEvent() {
    }

    public MigrationAnalyticsEvent.CloudMigEvent getEventType() {
        return this.eventType;
    }

    public void setEventType(MigrationAnalyticsEvent.CloudMigEvent eventType) {
        this.eventType = eventType;
    }

    public Long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public enum CloudMigEvent {
        SCREEN("SCREEN"),
        UI("UI"),
        OPERATIONAL("OPERATIONAL");

        private final String value;

        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String getValue() {
            return this.value;
        }

        CloudMigEvent(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static MigrationAnalyticsEvent.CloudMigEvent fromString(String value) {
            for (MigrationAnalyticsEvent.CloudMigEvent event : MigrationAnalyticsEvent.CloudMigEvent.values()) {
                if (event.toString().equals(value)) {
                    return event;
                }
            }
            return null;
        }
    }
}
