package com.brineren.confluence.workflow.stats;

import java.util.Map;

/**
 * The usage statistics switches (statistics, migration assessment) and the latest gathered system
 * statistics.
 */
public interface WorkflowStatisticsManager
{
	void enableStats(boolean enable);

	boolean isStatsEnabled();

	void enableMigrationAssessment(boolean enable);

	boolean isMigrationAssessmentEnabled();

	void pushSystemStats(Map<String, String> statFields);

	Map<String, String> popSystemStats();
}
