package com.brineren.confluence.workflowreports.macro.parameter.stats;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public enum StatsReportParameters {

    // Report params
    SPACE("space", "@self"),
    PARENT_PAGE("parent"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow");

    protected final String key;
    protected String defaultValue;

    StatsReportParameters(final String key) {
        this.key = key;
    }

    StatsReportParameters(final String key, final String defaultValue) {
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

    /**
     * Get the StatsReportParameters enum value corresponding to the String key, ignoring case. If matches return {@link Optional#of}, empty otherwise
     *
     * @param text Key that must match with a StatsReportParameters key
     * @return Entity representing the StatsReportParameters Key provided
     */
    public static Optional<StatsReportParameters> fromString(String text) {
        // Keys are matched ignoring case, so "Space" and "SPACE" both map to SPACE. Null text
        // matches nothing and gives an empty result.
        return Arrays.stream(values())
                .filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text))
                .findFirst();
    }

    /**
     * Entries whose key matches no constant are dropped. Values are trimmed and a null value stays
     * null. Each ReportParameter takes the constant's own key, not the user's spelling.
     */
    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet) {
        List<ReportParameter> statsReportFilters = new ArrayList<>();
        for (Map.Entry macroParam : macroParameterSet) {
            Optional<StatsReportParameters> filter = fromString(macroParam.getKey().toString());
            if (filter.isPresent()) {
                String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                statsReportFilters.add(new ReportParameter(filter.get().key, new StringReportParameterValue(value, filter.get().defaultValue)));
            }
        }
        // Runs after parsing so the result always holds a space parameter, even when the macro
        // omitted it.
        addMandatoryParameters(statsReportFilters);
        return statsReportFilters;
    }

    private static void addMandatoryParameters(List<ReportParameter> statsReportFilters) {
        // Exact equals is enough here because keys were normalised to the constant's key when
        // parsing.
        boolean existSpaceParam = statsReportFilters.stream()
                .anyMatch(param -> param.getKey().equals(SPACE.getKey()));

        if (!existSpaceParam) {
            statsReportFilters.add(new ReportParameter(SPACE.key, new StringReportParameterValue(null, SPACE.defaultValue)));
        }

    }
}
