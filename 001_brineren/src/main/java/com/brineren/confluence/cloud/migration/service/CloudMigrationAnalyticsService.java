package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;
import com.brineren.confluence.cloud.migration.model.events.MigrationAnalyticsEvent;

/**
 * What the migration assistant has recorded about the app: the last screen event and the app's assessment.
 */
public interface CloudMigrationAnalyticsService {
    MigrationAnalyticsEvent getLastScreenEventType();

    MigrationAppAssessmentInfo getAppAssessment(String appKey);
}
