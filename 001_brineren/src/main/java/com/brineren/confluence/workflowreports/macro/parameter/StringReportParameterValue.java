package com.brineren.confluence.workflowreports.macro.parameter;

import org.apache.commons.lang3.StringUtils;

/**
 * A parameter's text as given (null when not given), with the default the report uses when it is blank.
 */
public class StringReportParameterValue extends ReportParameterValue {

    private final String value;
    private final String defaultValue;

    public StringReportParameterValue(String value, String defaultValue) {
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The value, or the default when the value is blank.
     */
    public String getValueOrDefault() {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
}
