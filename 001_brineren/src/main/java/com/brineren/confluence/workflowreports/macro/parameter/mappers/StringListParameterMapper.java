/*
 * Turns the space, label, state and workflow parameters from text into lists of their comma
 * separated entries.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.macro.parameter.StringListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Arrays;
import java.util.List;

/**
 * The space, label, state and workflow parameters are comma separated lists (blank entries dropped).
 */
public class StringListParameterMapper implements ParameterMapper {

    /**
     * Keys are matched exactly through List.contains, which compares them with equals.
     */
    private static final List<String> LIST_KEYS = Arrays.asList(StateReportParameters.SPACE.getKey(), StateReportParameters.LABEL.getKey(),
            StateReportParameters.STATE.getKey(), StateReportParameters.WORKFLOW.getKey());

    @Override
    public void map(ReportParameter parameter) {
        // Only text values are converted; a parameter that already holds a list is left as it is.
        if (LIST_KEYS.contains(parameter.getKey()) && parameter.getValue() instanceof StringReportParameterValue) {
            String value = ((StringReportParameterValue) parameter.getValue()).getValue();
            // The raw value is split, not its default, and the value class's constructor copies
            // the resulting list.
            parameter.setValue(new StringListReportParameterValue(Arrays.asList(MiscUtils.splitAndTrim(value))));
        }
    }
}
