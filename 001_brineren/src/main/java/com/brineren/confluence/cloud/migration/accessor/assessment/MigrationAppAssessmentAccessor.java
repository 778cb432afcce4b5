package com.brineren.confluence.cloud.migration.accessor.assessment;

import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;

/**
 * Reads the assessment the migration assistant keeps for an app.
 */
public interface MigrationAppAssessmentAccessor {
    /**
     * The stored assessment of the app, or null when there is none.
     */
    AppAssessmentRecord getAppAssessment(String appKey);
}
