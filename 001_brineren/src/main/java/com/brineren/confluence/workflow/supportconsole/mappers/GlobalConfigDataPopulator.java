/*
 * Gathers instance-wide configuration for the support console report. It covers versions and
 * disabled modules of a fixed list of app keys that are installed, workflow and approval settings,
 * notification toggles, advanced batch and cache sizes, dark features and e-signature credentials.
 * The installed plugins are looked up once per call and shared by the version and disabled-module
 * helpers. Most values pass through String.valueOf, so booleans become "true" or "false" and null
 * objects become "null". The space argument only changes the three settings read with a space key.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.GlobalConfigurationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("globalConfigDataMapper")
public class GlobalConfigDataPopulator implements SupportConsoleReportDataPopulator<GlobalConfigurationData, Space> {
    /**
     * Plugin keys to look up, filled once in the constructor and never changed. Keys that are not
     * installed are dropped at lookup time, so listing an app here does not require it to exist.
     */
    private final List<String> comalaApps;
    private final PluginAccessor pluginAccessor;
    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private final DarkFeatureManager darkFeatureManager;
    private final WorkflowNotificationConfigManager notificationConfigManager;
    private final WorkflowAdvancedConfigurationManager advancedConfigurationManager;
    private final WorkflowConfigurationManager configurationManager;
    private final WorkflowStatisticsManager statisticsManager;

    public GlobalConfigDataPopulator(final @ComponentImport PluginAccessor pluginAccessor,
                                     final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                                     final @ComponentImport DarkFeatureManager darkFeatureManager,
                                     final WorkflowNotificationConfigManager workflowNotificationConfigManager,
                                     final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                     final WorkflowConfigurationManager configurationManager,
                                     final WorkflowStatisticsManager statisticsManager) {
        this.pluginAccessor = pluginAccessor;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.darkFeatureManager = darkFeatureManager;
        this.notificationConfigManager = workflowNotificationConfigManager;
        this.advancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.configurationManager = configurationManager;
        this.statisticsManager = statisticsManager;
        this.comalaApps = new ArrayList<>();

        this.comalaApps.add("com.brineren.workflow");
        this.comalaApps.add("com.brineren.cloud.approvals");
        this.comalaApps.add("com.brineren.workflow.approvals");
        this.comalaApps.add("com.brineren.publishing");
        this.comalaApps.add("com.brineren.remotepublishing");
        this.comalaApps.add("com.brineren.adhoccanvas");
        this.comalaApps.add("com.keinoby.confluence.plugins.share-attachments");
        this.comalaApps.add("com.brineren.checklists");
        this.comalaApps.add("org.andya.confluence.plugins.metadata");
        this.comalaApps.add("com.keinoby.confluence.plugins.leaflet");
        this.comalaApps.add("com.keinoby.confluence.plugins.yoikee-creator");
    }

    @Override
    public GlobalConfigurationData populateForTarget(final Space space) {
        final List<Plugin> availableComalaPlugins = getAvailableComalaPlugins();
        // The global configuration is read once before building, so every value taken from it
        // comes from the same snapshot.
        final WorkflowConfiguration configuration = configurationManager.getConfiguration();
        // A null space is accepted; the key then becomes null and is passed as such to the tasks
        // mode, state tasks mode and reset approval lookups.
        final String spaceKey = space == null? null : space.getKey();
        return GlobalConfigurationData.builder()
                .confluenceVersion(GeneralUtil.getVersionNumber())
                .disabledModules(getBrinerenDisabledModules(availableComalaPlugins))
                .brinerenAppsVersions(getAppsVersion(availableComalaPlugins))
                .emailAnyAddress(String.valueOf(configurationManager.isEmailAnyone()))
                .pageApprovalRestricted(String.valueOf(configuration.getPageApprovalsRestricted()))
                .pageApprovalRestrictedList(Arrays.asList(configuration.getPageApprovalsSpaceKeys()))
                .spaceWorkflowRestricted(String.valueOf(configuration.getSpaceWorkflowRestricted()))
                .spaceWorkflowRestrictedList(Arrays.asList(configuration.getSpaceWorkflowSpaceKeys()))
                .workflowImporterGroup(configurationManager.getImportersGroup())
                .onBoarding(String.valueOf(configurationManager.isOnboardEnabled()))
                .onBoardingTopBar(String.valueOf(configurationManager.isOnboardTopBarEnabled()))
                .workflowTranslator(String.valueOf(configurationManager.isWorkflowTranslatorEnabled()))
                .enabledDarkFeatures(getEnabledComalaDarkFeatures())
                .maxEvents(String.valueOf(configuration.getMaxEvents()))
                .timeThreshold(String.valueOf(configuration.getThresholdInSeconds()))
                .eSignature(eSignaturesConfigurationManager.getESignaturesCredentials())
                .taskAssigneeNotifications(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.TASK_ASSIGNMENT)))
                .taskPageWatchersNotifications(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.TASK_PAGEWATCHER)))
                .approvalAssigneeNotifications (String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.APPROVAL_ASSIGNMENT)))
                .stateExpiredNotification(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.STATE_EXPIRED)))
                .readConfirmationNotification(String.valueOf(notificationConfigManager.isNotificationEnabled(NotificationType.READ_CONFIRMATION)))
                .maxHandledUsers(String.valueOf(advancedConfigurationManager.getMaxHandledUsers()))
                .maxAllowedApproversToShow(String.valueOf(advancedConfigurationManager.getMaxAllowedApproversToShow()))
                .expirationJobBatchSize(String.valueOf(advancedConfigurationManager.getExpirationJobBatchSize()))
                .populateProperties(String.valueOf(advancedConfigurationManager.getDataExtractorBatchSize()))
                .userSearch(String.valueOf(advancedConfigurationManager.getUserSearchMinCharacters()))
                .spaceWorkflowsCacheSize(String.valueOf(advancedConfigurationManager.getCacheProductionWorkflows()))
                .globalWorkflowsCacheSize(String.valueOf(advancedConfigurationManager.getCacheGlobalWorkflows()))
                .globalWorkflowsNamesCacheSize(String.valueOf(advancedConfigurationManager.getCacheGlobalWorkflowNames()))
                .activityDraftVisibility(String.valueOf(configurationManager.getHistoryVisibility()))
                .defaultTaskMode(String.valueOf(configurationManager.getTasksMode(spaceKey, false)))
                .stateTasksBehaviour(String.valueOf(configurationManager.getStateTasksMode(spaceKey, false)))
                .approvalComment(String.valueOf(configurationManager.getRequireApprovalComment(false)))
                .pageUpdateResetApproval(String.valueOf(configurationManager.getResetApprovalStatus(spaceKey, false)))
                .publishedViewMacroTransform(String.valueOf(configurationManager.getMacroTransformEnable()))
                .documentActionsDashboard(String.valueOf(configurationManager.isDocumentActionsDashboardEnabled()))
                .migrationDataStorage(String.valueOf(statisticsManager.isMigrationAssessmentEnabled()))
                .build();
    }

    /**
     * Calls getPlugin for each key in comalaApps order and drops null results, so only plugins the
     * accessor knows about remain, in that same order.
     */
    private List<Plugin> getAvailableComalaPlugins() {
        return comalaApps.stream().map(pluginAccessor::getPlugin).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Maps each plugin to a one-entry Properties of display name to version, then merges them all
     * into the identity object with putAll. For example, plugins A at 1.0 and B at 2.0 give
     * {A=1.0, B=2.0}. Two plugins with the same display name keep only the later one's version,
     * and an empty list returns empty Properties.
     */
    private Properties getAppsVersion(List<Plugin> availablePlugins) {
        return availablePlugins
                .stream()
                .map(plugin -> {
                    final Properties properties = new Properties();
                    properties.setProperty(plugin.getName(), plugin.getPluginInformation().getVersion());

                    return properties;
                })
                .reduce(new Properties(), (properties, properties2) -> {
                    properties.putAll(properties2);
                    return properties;
                });
    }

    /**
     * Builds a Properties that maps each installed plugin's display name to its disabled brineren
     * module keys, merged with the same putAll reduction as the version list. Plugins sharing a
     * display name overwrite one another in the same way.
     */
    private Properties getBrinerenDisabledModules(List<Plugin> availablePlugins) {
        final  Properties appDisabledModulesProperty =  availablePlugins
                .stream()
                .map(plugin -> {
                    final Properties properties = new Properties();
                    // Keeps only disabled modules whose complete key contains "brineren", joined
                    // by commas, e.g. "com.brineren.workflow:a,com.brineren.workflow:b". A
                    // plugin with none gets an empty string, not a missing entry.
                    final String disabledModules = plugin.getModuleDescriptors().stream().filter(moduleDescriptor -> !moduleDescriptor.isEnabled())
                            .map(ModuleDescriptor::getCompleteKey)
                            .filter(disabledModule -> disabledModule.contains("brineren"))
                            .collect(Collectors.joining(","));
                    properties.setProperty(plugin.getName(), disabledModules);

                    return properties;
                })
                .reduce(new Properties(), (properties, properties2) -> {
                    properties.putAll(properties2);
                    return properties;
                });

        return appDisabledModulesProperty;
    }

    private List<String> getEnabledComalaDarkFeatures() {
        // Only features enabled for all users are listed, filtered to keys containing
        // "brineren". Features enabled per user do not appear.
        return darkFeatureManager.getFeaturesEnabledForAllUsers()
                .getFeatureKeySet()
                .stream()
                .filter(key -> key.contains("brineren"))
                .collect(Collectors.toList());
    }
}
