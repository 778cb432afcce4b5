/*
 * Holds the site-wide part of a support package as one immutable value, filled once through the
 * Lombok builder, with Lombok adding the getters, equality and toString. Settings are kept as the
 * strings they were read as, so nothing here parses or checks them. When the text presenter shows
 * an instance, it reads those getters and prints a line per property, expanding the Properties and
 * List fields one entry per line.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;
import java.util.Properties;

import lombok.Builder;
import lombok.Data;

/**
 * Support data with the site's workflow settings, the versions and disabled modules of the vendor's apps and the
 * enabled dark features, written to global_configuration_data.txt and logged as "global configuration".
 */
@Data
@Builder
public class GlobalConfigurationData implements SupportData {

    private final String confluenceVersion;
    /**
     * Properties is a Map, so the text presenter lists each module key and value on its own
     * indented line.
     */
    private final Properties disabledModules;
    private final Properties brinerenAppsVersions;
    private final String emailAnyAddress;
    private final String pageApprovalRestricted;
    private final List<String> pageApprovalRestrictedList;
    private final String spaceWorkflowRestricted;
    private final List<String> spaceWorkflowRestrictedList;
    private final String workflowImporterGroup;
    private final String onBoarding;
    private final String onBoardingTopBar;
    private final String workflowTranslator;
    /**
     * A list prints one "- item" line per entry; a null list prints as "null" beside its name.
     */
    private final List<String> enabledDarkFeatures;
    private final String maxEvents;
    private final String timeThreshold;
    private final String eSignature;
    private final String taskAssigneeNotifications;
    private final String taskPageWatchersNotifications;
    private final String approvalAssigneeNotifications;
    private final String stateExpiredNotification;
    private final String readConfirmationNotification;
    private final String maxHandledUsers;
    private final String maxAllowedApproversToShow;
    private final String expirationJobBatchSize;
    private final String populateProperties;
    private final String userSearch;
    private final String spaceWorkflowsCacheSize;
    private final String globalWorkflowsCacheSize;
    private final String globalWorkflowsNamesCacheSize;
    private final String activityDraftVisibility;
    private final String defaultTaskMode;
    private final String stateTasksBehaviour;
    private final String approvalComment;
    private final String pageUpdateResetApproval;
    private final String publishedViewMacroTransform;
    private final String documentActionsDashboard;
    private final String migrationDataStorage;

    /**
     * Both names are constants, so every instance logs and files the same way whatever its values.
     */
    @Override
    public String getLogClassName() {
        return "global configuration";
    }

    @Override
    public String getFilename() {
        return "global_configuration_data.txt";
    }
}
