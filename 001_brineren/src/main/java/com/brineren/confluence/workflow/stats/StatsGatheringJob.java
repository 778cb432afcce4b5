/*
 * Scheduled job that, when statistics are enabled, gathers licence, space usage, tracked plugin
 * and version data into a string map and hands it to WorkflowStatisticsManager through
 * pushSystemStats, where popSystemStats later takes it. runJob autowires the job, checks the stats
 * flag, then builds and pushes the map inside one transaction, so the space and workflow reads run
 * there. getStatFields fills each key and calls the helper methods for the list-valued ones. The
 * list values are JSON objects joined by List.toString.
 */
package com.brineren.confluence.workflow.stats;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("workflowStatsGatherJob")
public class StatsGatheringJob implements JobRunner {

	private static final Logger log = LoggerFactory.getLogger(StatsGatheringJob.class);	
	
	private final TransactionTemplate transactionTemplate;
	private final WorkflowStatisticsManager workflowStatisticsManager;
	private final SpaceManager spaceManager;
	private final WorkflowService workflowService;
	private final PluginAccessor pluginAccessor;
	private final WorkflowConfigurationManager workflowConfigurationManager;

	// Real use stat keys
	public static final String STAT_SPACE_USAGE = "workflowStatsSpaceUsage";
	public static final String STAT_LICENSE_TYPE = "workflowStatsLicenseType";
	public static final String STAT_LICENSE_SIZE = "workflowStatsLicenseSize";
	public static final String STAT_WORKFLOWS_VERSION = "workflowStatsWorkflowsVersion";
	public static final String STAT_CONFLUENCE_VERSION = "workflowStatsConfluenceVersion";
	public static final String STAT_TRACKED_PLUGINS = "workflowStatsInstalledPlugins";
	public static final String STAT_DARK_FEATURES = "workflowDarkFeaturesEnabled";

	// Stat values
	public static final String USAGE_NONE = "none";
	public static final String USAGE_LOW = "low";
	public static final String USAGE_MODERATE = "moderate";
	public static final String USAGE_MEDIUM = "medium";
	public static final String USAGE_HIGH = "high";
	public static final String USAGE_DEDICATED = "dedicated";

	public StatsGatheringJob(@ComponentImport TransactionTemplate transactionTemplate,
			WorkflowStatisticsManager workflowStatisticsManager, @ComponentImport SpaceManager spaceManager,
			WorkflowService workflowService, @ComponentImport PluginAccessor pluginAccessor, WorkflowConfigurationManager workflowConfigurationManager) {

		this.transactionTemplate = transactionTemplate;
		this.workflowStatisticsManager = workflowStatisticsManager;
		this.spaceManager = spaceManager;
		this.workflowService = workflowService;
		this.pluginAccessor = pluginAccessor;
		this.workflowConfigurationManager = workflowConfigurationManager;
	}

	/**
	 * Returns success without gathering when stats are disabled. A cancellation seen before
	 * gathering yields aborted. Any Exception or Error is logged and turned into a failed response
	 * instead of reaching the scheduler.
	 */
	public JobRunnerResponse runJob(JobRunnerRequest request) {

		if (log.isDebugEnabled())
		{
			log.debug("StatsGatheringJob starting");
		}

		try
		{
			PluginContainerManager.autowireComponent(this);

			if (this.workflowStatisticsManager.isStatsEnabled())
			{
				return this.transactionTemplate.execute(() ->
				{
					if (request.isCancellationRequested())
						return JobRunnerResponse.aborted("Job cancelled.");

					Map<String, String> statFields = getStatFields();
					workflowStatisticsManager.pushSystemStats(statFields);
					
					return JobRunnerResponse.success("Job finished successfully.");
				});
			}
		}
		catch (Exception | Error e)
		{
			log.error("", e);

			return JobRunnerResponse.failed("Job failed.");
		}

		return JobRunnerResponse.success("Job finished successfully.");
	}

	protected Map<String, String> getStatFields() {
		if (log.isInfoEnabled()) log.info("Generating Workflow System Statistics");

		Map<String, String> statFields = new HashMap<String, String>();

		//License Type and Size
		License license = LicenseManager.getInstance().getLicense("CONF");
		// Without a CONF licence both licence keys are left out of the map rather than set to
		// empty values.
		if(license!=null){
			int licensedUsers = license.getUsers();
			String licenseType = license.getLicenseType().getNewLicenseTypeName();

			statFields.put(STAT_LICENSE_TYPE, licenseType);
			statFields.put(STAT_LICENSE_SIZE, ""+licensedUsers);
		}
		
		// Count spaces using any active workflows
		// Parse through all spaces and count those with an active workflow
		List<Space> allSpaces = this.spaceManager.getAllSpaces();
		// Each space counts at most once, because the inner loop stops at its first active
		// workflow. Null spaces are skipped.
		int spaceWorkflowCount = 0;

		for (Space space : allSpaces) {
			if (space != null) {
				List<Workflow> workflows = this.workflowService.getWorkflows(space.getKey());
				for (Workflow workflow : workflows) {
					// For each space with a workflow, increase counter
					if (workflow.isActive()) {
						spaceWorkflowCount++;
						break;
					}
				}
			}
		}
		// The denominator comes from a second getAllSpaces call and includes any null entries the
		// loop skipped. Example: 3 spaces with active workflows out of 10 gives 0.3, which is
		// medium. With no spaces, 0/0.0 is NaN, every comparison below fails and usage stays none.
		double totalSpaces = spaceManager.getAllSpaces().size();
		double usagePercent = spaceWorkflowCount/totalSpaces;

		// Thresholds are tested from highest down, so each band runs from its bound up to the
		// next: 0.8 and above is dedicated, then 0.5 high, 0.3 medium, 0.1 moderate, and anything
		// above zero is low.
		String usageDescription = USAGE_NONE;
		if (usagePercent >= .80) {
			usageDescription = USAGE_DEDICATED;
		}
		else if (usagePercent >= .50) {
			usageDescription = USAGE_HIGH;
		}
		else if (usagePercent >= .30) {
			usageDescription = USAGE_MEDIUM;
		}
		else if (usagePercent >= .10) {
			usageDescription = USAGE_MODERATE;
		}
		else if (usagePercent > 0) {
			usageDescription = USAGE_LOW;
		}

		statFields.put(STAT_SPACE_USAGE, usageDescription);	
		
		// Plugins we want to track
		List<String> installedPluginsList = new ArrayList<String>();
		// Builds one JSON object per enum constant with statParam and isInstalled. If filling it
		// fails, the error is logged and the partly filled object is still added, so the list
		// keeps one entry per constant.
		for(TrackedPluginsEnum plugin : TrackedPluginsEnum.values()){
			JSONObject installedPluginJSON = new JSONObject();
			try{
				installedPluginJSON.put("statParam", plugin.getStatParam());				
				installedPluginJSON.put("isInstalled", checkIfPluginInstalled(plugin.getKey()));
			}catch (Exception e){
				log.error("", e);
			}
			catch (Error e){
				log.error("", e);
			}
			installedPluginsList.add(installedPluginJSON.toString());
		}

		// List.toString joins the JSON strings in brackets, separated by comma and space, for
		// example [{...}, {...}].
		statFields.put(STAT_TRACKED_PLUGINS, installedPluginsList.toString());
		
		// The plugin version comes from the stored workflow configuration, while the Confluence
		// version comes from the running instance.
		String workflowsVersion = this.workflowConfigurationManager.getConfiguration().getPluginVersion();
		String confluenceVersion = GeneralUtil.getVersionNumber();

		statFields.put(STAT_WORKFLOWS_VERSION, workflowsVersion);		
		statFields.put(STAT_CONFLUENCE_VERSION, confluenceVersion);
		statFields.put(STAT_DARK_FEATURES, getDarkFeatureStatList());

		if (log.isDebugEnabled())
		{
			log.debug("Workflow stats: " + statFields);
			log.debug("Workflow System Statistics Generation Complete");
		}

		return statFields;
	}

	/**
	 * Produces the text [{}], a list holding a single empty JSON object.
	 */
	protected String getDarkFeatureStatList()
	{
		List<String> darkFeaturesList = new ArrayList<String>();
		
		JSONObject darkFeatureJSON = new JSONObject();
		// Only an empty entry is reported; no dark features are detected
		darkFeaturesList.add(darkFeatureJSON.toString());
		
		return darkFeaturesList.toString();
	}

	/**
	 * Returns the label Installed when the plugin accessor finds a plugin under the key, otherwise
	 * Not Installed. These labels are the isInstalled values in the report.
	 */
	public String checkIfPluginInstalled(String pluginKey){
		String pluginIsInstalled = "Not Installed";		
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);		
		if(plugin != null){
			 pluginIsInstalled = "Installed"; 
		}		
		return pluginIsInstalled;			
	}	
}
