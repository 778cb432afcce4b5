/*
 * Empty event type with only a no-argument constructor; it carries no data.
 */
package com.brineren.confluence.cloud.migration.events;

public class MigrationAssessmentScreenEvent {
    public MigrationAssessmentScreenEvent() {
    }
}
