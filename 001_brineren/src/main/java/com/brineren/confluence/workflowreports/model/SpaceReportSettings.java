package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns of a space's workflow report by name. New settings hold the defaults of the app (the workflow column
 * only in the Workflows app); stored settings keep their choices for the columns the app has.
 */
public class SpaceReportSettings {

    private static final String[] COLUMNS = {"title", "state", "workflow", "approvals", "changed", "changedBy", "dueDate",
            "lastFinalVersion", "updated", "updatedBy"};
    private static final int DEFAULT_VISIBLE_COLUMNS = 6;

    private Map<String, SpaceReportColumn> settings = new LinkedHashMap<>();

    /**
     * For reading stored settings from JSON.
     */
    public SpaceReportSettings() {
    }

    public SpaceReportSettings(WorkflowsFeatureManager workflowsFeatureManager) {
        int position = 0;
        for (int i = 0; i < COLUMNS.length; i++) {
            if (hasColumn(COLUMNS[i], workflowsFeatureManager)) {
                settings.put(COLUMNS[i], new SpaceReportColumn(i < DEFAULT_VISIBLE_COLUMNS, position++));
            }
        }
    }

    public SpaceReportSettings(Map<String, SpaceReportColumn> settings, WorkflowsFeatureManager workflowsFeatureManager) {
        this(workflowsFeatureManager);
        if (settings != null) {
            settings.forEach((name, column) -> {
                if (this.settings.containsKey(name) && column != null) {
                    this.settings.put(name, column);
                }
            });
        }
    }

    private static boolean hasColumn(String column, WorkflowsFeatureManager workflowsFeatureManager) {
        return !"workflow".equals(column) || workflowsFeatureManager == null || workflowsFeatureManager.isWorkflowsApp();
    }

    public Map<String, SpaceReportColumn> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, SpaceReportColumn> settings) {
        this.settings = settings == null ? new LinkedHashMap<>() : settings;
    }

    /**
     * The settings as the report's REST client reads them: column name to shown, in column order.
     */
    @JsonIgnore
    public Map<String, Boolean> getRestSettings() {
        Map<String, Boolean> restSettings = new LinkedHashMap<>();
        settings.entrySet().stream()
                .sorted(Comparator.comparingInt(entry -> entry.getValue().getPosition()))
                .forEach(entry -> restSettings.put(entry.getKey(), entry.getValue().isVisible()));
        return restSettings;
    }
}
