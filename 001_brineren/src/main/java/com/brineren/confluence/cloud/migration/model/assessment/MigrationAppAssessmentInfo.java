/*
 * Mutable bean holding an app key and its assessment status as plain strings, filled by
 * MigrationAppAssessmentMapper and returned by the analytics service.
 */
package com.brineren.confluence.cloud.migration.model.assessment;

public class MigrationAppAssessmentInfo {
  private String appKey;
  private String assessmentStatus;
  public MigrationAppAssessmentInfo() {}

  public String getAppKey() {
    return appKey;
  }

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public String getAssessmentStatus() {
    return assessmentStatus;
  }

  public void setAssessmentStatus(String assessmentStatus) {
    this.assessmentStatus = assessmentStatus;
  }
}
