/*
 * Trims and lower-cases the sort parameter, so the column it names matches whatever its case and
 * surrounding spaces.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Locale;

/**
 * The sort parameter names a column, case-insensitively: it becomes the trimmed, lower-cased name.
 */
public class SortParameterMapper implements ParameterMapper {

    @Override
    public void map(ReportParameter parameter) {
        if (StateReportParameters.SORT.getKey().equals(parameter.getKey()) && parameter.getValue() instanceof StringReportParameterValue) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // A null value stays null, so its default can still apply; a blank value becomes the
            // empty string rather than the default. For example, ' Modified ' becomes 'modified'.
            if (value.getValue() != null) {
                parameter.setValue(new StringReportParameterValue(value.getValue().trim().toLowerCase(Locale.ROOT), value.getDefaultValue()));
            }
        }
    }
}
