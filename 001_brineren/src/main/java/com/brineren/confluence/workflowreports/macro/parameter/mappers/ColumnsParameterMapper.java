/*
 * Normalises the columns parameter so that column names match whatever their case: the comma
 * separated text is split with splitAndTrim, each entry is lower-cased with the root locale, and
 * the entries are joined again with commas.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Column names are case-insensitive: the columns parameter becomes its lower-cased names, comma separated.
 */
public class ColumnsParameterMapper implements ParameterMapper {

    @Override
    public void map(ReportParameter parameter) {
        // Only the columns key holding a text value is handled; a value that another mapper has
        // already turned into a list is left alone.
        if (!StateReportParameters.COLUMNS_TO_SHOW.getKey().equals(parameter.getKey()) || !(parameter.getValue() instanceof StringReportParameterValue)) {
            return;
        }
        StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
        // With no value given the parameter stays as it is, so its default can still apply.
        if (value.getValue() == null) {
            return;
        }
        String columns = Arrays.stream(MiscUtils.splitAndTrim(value.getValue()))
                .map(column -> column.toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(","));
        // Entries 'Title' and 'STATE' are joined as 'title,state'; the default is carried over
        // unchanged.
        parameter.setValue(new StringReportParameterValue(columns, value.getDefaultValue()));
    }
}
