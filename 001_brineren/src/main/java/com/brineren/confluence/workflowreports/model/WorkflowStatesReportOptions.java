/*
 * Reads the states report's columns, sort column and sort order from the parameter values held by
 * the superclass. Each getter goes through one helper that falls back to the enum default.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.List;

/**
 * Options of the workflow states report: the common ones, the columns shown and the sort column and order (their
 * defaults when not given).
 */
public class WorkflowStatesReportOptions extends CommonWorkflowReportOptions {

    public WorkflowStatesReportOptions(List<ReportParameter> parameters) {
        super(parameters);
    }

    public String getColumnsToShow() {
        return valueOrDefault(StateReportParameters.COLUMNS_TO_SHOW);
    }

    public String getSort() {
        return valueOrDefault(StateReportParameters.SORT);
    }

    public String getSortOrder() {
        return valueOrDefault(StateReportParameters.SORT_ORDER);
    }

    /**
     * If the key has no entry, or its value is not a StringReportParameterValue, the enum's
     * default is used; with no "sort" parameter, getSort returns "title". Otherwise the value's
     * own value-or-default is returned.
     */
    private String valueOrDefault(StateReportParameters parameter) {
        Object value = paramValues.get(parameter.getKey());
        return value instanceof StringReportParameterValue ? ((StringReportParameterValue) value).getValueOrDefault() : parameter.getDefaultValue();
    }
}
