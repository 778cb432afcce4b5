/*
 * String constants name the app assessment table and its app-key and assessment-status columns.
 */
package com.brineren.confluence.cloud.migration.entity.assessment;

public class AppAssessmentDB {
    public static final String MIG_APP_ASSESSMENT_INFO_TABLE = "MIG_APP_ASSESSMENT_INFO";
	public static final String APP_KEY_COLUMN = "appkey";
	public static final String ASSESSMENT_STATUS_COLUMN = "assessmentstatus";
}
