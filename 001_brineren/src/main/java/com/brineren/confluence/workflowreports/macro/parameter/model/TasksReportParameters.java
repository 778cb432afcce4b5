package com.brineren.confluence.workflowreports.macro.parameter.model;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The parameters of the workflow tasks report macro, with their defaults. The keys are the ones every report macro shares, since
 * the report options read them under the {@link StateReportParameters} keys.
 */
public enum TasksReportParameters {

    SPACE("space", "@self"),
    PARENT_PAGE("parent"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cql"),
    MAX_ITEMS_PER_PAGE("maxItems", "20"),
    ASSIGNEE("assignee", "@me");

    protected final String key;
    protected String defaultValue;

    TasksReportParameters(final String key) {
        this.key = key;
    }

    TasksReportParameters(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Get the Macro parameter key
     *
     * @return Key of the macro parameter
     */
    public String getKey() {
        return this.key;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * The parameter of the key, ignoring case, if there is one.
     */
    public static Optional<TasksReportParameters> fromString(String text) {
        return Arrays.stream(values())
                .filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text))
                .findFirst();
    }

    /**
     * The macro's parameters this report knows, with trimmed values under the report's own key; a report always has
     * a space parameter (the macro's own space by default).
     */
    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet) {
        List<ReportParameter> reportFilters = new ArrayList<>();
        for (Map.Entry macroParam : macroParameterSet) {
            Optional<TasksReportParameters> filter = fromString(macroParam.getKey().toString());
            if (filter.isPresent()) {
                String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                reportFilters.add(new ReportParameter(filter.get().key, new StringReportParameterValue(value, filter.get().defaultValue)));
            }
        }
        if (reportFilters.stream().noneMatch(param -> param.getKey().equals(SPACE.key))) {
            reportFilters.add(new ReportParameter(SPACE.key, new StringReportParameterValue(null, SPACE.defaultValue)));
        }
        return reportFilters;
    }
}
