/*
 * Copies the app key and assessment status from a stored AppAssessmentRecord into a new
 * MigrationAppAssessmentInfo, and nothing else is carried over. The record must be non-null, which
 * DefaultCloudMigrationAnalyticsService checks before calling.
 */
package com.brineren.confluence.cloud.migration.mapper.assessment;

import com.brineren.confluence.cloud.migration.entity.assessment.AppAssessmentRecord;
import com.brineren.confluence.cloud.migration.model.assessment.MigrationAppAssessmentInfo;

public class MigrationAppAssessmentMapper {
  public static MigrationAppAssessmentInfo fromRecordToModel(AppAssessmentRecord appAssessmentRecord) {
    MigrationAppAssessmentInfo migrationAppAssessmentInfo = new MigrationAppAssessmentInfo();
    migrationAppAssessmentInfo.setAppKey(appAssessmentRecord.getAppKey());
    migrationAppAssessmentInfo.setAssessmentStatus(appAssessmentRecord.getAssessmentStatus());
    return migrationAppAssessmentInfo;
  }
}
