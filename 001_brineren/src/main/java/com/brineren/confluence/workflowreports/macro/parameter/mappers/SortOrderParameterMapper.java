/*
 * Normalises the sort order parameter to exactly 'asc' or 'desc', falling back to the default when
 * the value is blank.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Locale;

/**
 * The sort order is "asc" or "desc": "descending" and any case of "desc" give "desc", anything else "asc".
 */
public class SortOrderParameterMapper implements ParameterMapper {

    @Override
    public void map(ReportParameter parameter) {
        if (StateReportParameters.SORT_ORDER.getKey().equals(parameter.getKey()) && parameter.getValue() instanceof StringReportParameterValue) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // A null value with a null default gives the empty string, which becomes 'asc'; '
            // Descending ' is trimmed and lower-cased to 'descending'.
            String order = value.getValueOrDefault() == null ? "" : value.getValueOrDefault().trim().toLowerCase(Locale.ROOT);
            // The prefix decides, so 'desc', 'DESC' and 'descending' give 'desc'; anything else,
            // such as 'down', gives 'asc'.
            parameter.setValue(new StringReportParameterValue(order.startsWith("desc") ? "desc" : "asc", value.getDefaultValue()));
        }
    }
}
