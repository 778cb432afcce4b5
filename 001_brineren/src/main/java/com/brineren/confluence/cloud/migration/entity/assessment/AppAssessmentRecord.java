/*
 * Immutable pairing of an app key with its assessment status, both fixed at construction; neither
 * value is checked, so null is stored as given.
 */
package com.brineren.confluence.cloud.migration.entity.assessment;

public class AppAssessmentRecord {

	private final String appKey;
	private final String assessmentStatus;

	public AppAssessmentRecord(String appKey, String assessmentStatus) {
		this.appKey = appKey;
		this.assessmentStatus = assessmentStatus;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAssessmentStatus() {
		return assessmentStatus;
	}
}
