/*
 * Holds the table name and the two column names under which migration analytics events are stored.
 */
package com.brineren.confluence.cloud.migration.entity.events;

public class AnalyticsEventDB {
    public static final String MIG_ANALYTICS_EVENT_TABLE = "MIG_ANALYTICS_EVENT";
    public static final String EVENT_TIMESTAMP_COLUMN = "eventTimestamp";
    public static final String EVENT_TYPE_COLUMN = "eventType";
}
