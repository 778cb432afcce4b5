/*
 * Replaces a blank or missing text value with its default, when the parameter has one; other value
 * types, and blank values without a default, are left alone.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import org.apache.commons.lang3.StringUtils;

/**
 * A parameter given blank (or not at all) takes its default, when it has one.
 */
public class DefaultValuesParameterMapper implements ParameterMapper {

    @Override
    public void map(ReportParameter parameter) {
        if (parameter.getValue() instanceof StringReportParameterValue) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // The default becomes both the value and the default, so mappers that run later see a
            // non-blank value; a null default keeps the blank value as it is.
            if (StringUtils.isBlank(value.getValue()) && value.getDefaultValue() != null) {
                parameter.setValue(new StringReportParameterValue(value.getDefaultValue(), value.getDefaultValue()));
            }
        }
    }
}
