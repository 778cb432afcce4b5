package com.brineren.confluence.workflowreports.macro.parameter.model;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parameter a report macro knows: its key and its default value.
 */
public interface ReportParameterKey {

    String getKey();

    String getDefaultValue();

    /**
     * The macro's parameters among the known ones (keys matched ignoring case), with trimmed values under the known
     * key; a report always has a space parameter (the macro's own space by default).
     */
    static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet, ReportParameterKey[] known, ReportParameterKey space) {
        List<ReportParameter> reportFilters = new ArrayList<>();
        for (Map.Entry macroParam : macroParameterSet) {
            for (ReportParameterKey filter : known) {
                if (filter.getKey().equalsIgnoreCase(macroParam.getKey().toString())) {
                    String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                    reportFilters.add(new ReportParameter(filter.getKey(), new StringReportParameterValue(value, filter.getDefaultValue())));
                    break;
                }
            }
        }
        if (reportFilters.stream().noneMatch(param -> param.getKey().equals(space.getKey()))) {
            reportFilters.add(new ReportParameter(space.getKey(), new StringReportParameterValue(null, space.getDefaultValue())));
        }
        return reportFilters;
    }
}
