package com.brineren.confluence.workflowreports.macro.parameter.model;

import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;

/**
 * One parameter of a report macro: its key and its value, which the mappers may replace.
 */
public class ReportParameter {

    private final String key;
    private ReportParameterValue value;

    public ReportParameter(String key, ReportParameterValue value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public ReportParameterValue getValue() {
        return value;
    }

    public void setValue(ReportParameterValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
