/*
 * Keeps two on/off switches for workflow statistics in Bandana storage, and passes gathered system
 * statistics from a producer to a consumer through an in-memory map. Both flags are stored as the
 * strings true or false under the shared plugin context. A missing value means statistics are
 * enabled, and the migration-assessment flag falls back to the statistics flag. pushSystemStats
 * replaces the held map and popSystemStats takes it out, so a pushed non-empty set is handed to a
 * single pop.
 */
package com.brineren.confluence.workflow.stats;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowStatisticsManager implements WorkflowStatisticsManager
{
	private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowStatisticsManager.class);

	protected static final String STATS_BANDANA_KEY = "workflow.stats.enabled";
	protected static final String MIGRATION_ASSESSMENT_BANDANA_KEY = "workflow.migration.assessment.enabled";
	
	protected final BandanaManager bandanaManager;

	/**
	 * Collected Workflow and Confluence system statistics
	 */
	protected Map<String, String> systemStats;

	public DefaultWorkflowStatisticsManager(@ComponentImport BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
		this.systemStats = new HashMap<String, String>();
	}	

	@Override
	public void enableStats(boolean enable)
	{
		this.bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, STATS_BANDANA_KEY,
				Boolean.valueOf(enable).toString());
	}

	@Override
	public boolean isStatsEnabled()
	{
		Object value = this.bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, STATS_BANDANA_KEY);
		// Only a stored string counts, and parseBoolean gives true only for "true" in any letter
		// case. Any other text reads as disabled, while a missing or non-string value falls
		// through to enabled.
		if (value != null && value instanceof String)
		{
			return Boolean.parseBoolean((String) value);
		}

		return true; // default enabled
	}

	@Override
	public void enableMigrationAssessment(boolean enable)
	{
		this.bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, MIGRATION_ASSESSMENT_BANDANA_KEY,
				Boolean.valueOf(enable).toString());
	}

	@Override
	public boolean isMigrationAssessmentEnabled()
	{
		Object value = this.bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, MIGRATION_ASSESSMENT_BANDANA_KEY);
		if (value != null && value instanceof String)
		{
			return Boolean.parseBoolean((String) value);
		}

		// With no explicit choice, migration assessment follows the statistics switch, including
		// its enabled default.
		return isStatsEnabled();
	}

	@Override
	public void pushSystemStats(Map<String, String> statFields)
	{
		// The given map itself is held, not a copy, so later changes by the caller show up in the
		// next pop.
		this.systemStats = statFields;
	}

	@Override
	public Map<String, String> popSystemStats()
	{
		Map<String, String> returnStats = this.systemStats;
		// An empty map is returned and kept, so repeated pops return that same instance. A
		// non-empty map is handed over and replaced by a fresh one, so the caller owns what it
		// received.
		if (!this.systemStats.isEmpty())
		{
			this.systemStats = new HashMap<String, String>();
			if (log.isDebugEnabled())
			{
				log.debug("pop workflow stats: " + returnStats);
			}
		}

		return returnStats;
	}
}
