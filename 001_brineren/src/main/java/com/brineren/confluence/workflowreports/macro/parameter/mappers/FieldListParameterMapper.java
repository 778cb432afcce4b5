/*
 * Turns the CQL filter parameter into a list of field and value pairs when every comma separated
 * piece is a simple equality. A single piece that does not match leaves the whole filter as CQL
 * text.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.FieldListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;
import com.brineren.confluence.workflowreports.model.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A CQL filter written as a comma separated list of {@code field=value} pairs (no quotes, parentheses or other
 * operators) becomes a field list; any other filter stays CQL text.
 */
public class FieldListParameterMapper implements ParameterMapper {

    /**
     * Group 1 is the field name, made of word characters and dots; group 2 is the value, which
     * holds no quote, parenthesis, comparison sign or comma. The lazy value match before the
     * trailing spaces drops surrounding whitespace, so ' space = DOC ' gives the field 'space' and
     * the value 'DOC'.
     */
    private static final Pattern FIELD = Pattern.compile("^\\s*([\\w.]+)\\s*=\\s*([^=<>~!()\"',]*?)\\s*$");

    @Override
    public void map(ReportParameter parameter) {
        if (!StateReportParameters.CQL_FILTER.getKey().equals(parameter.getKey()) || !(parameter.getValue() instanceof StringReportParameterValue)) {
            return;
        }
        String filter = ((StringReportParameterValue) parameter.getValue()).getValue();
        if (StringUtils.isBlank(filter)) {
            return;
        }
        List<Field> fields = new ArrayList<>();
        // Splitting on commas means a value can never contain one; 'a=1,b=2' gives two fields.
        for (String pair : filter.split(",")) {
            Matcher matcher = FIELD.matcher(pair);
            // A failing piece returns before setValue, so a partial list is never stored. An empty
            // value, or one with and, or, not or in between spaces, keeps the filter as text.
            if (!matcher.matches() || matcher.group(2).isEmpty() || matcher.group(2).matches("(?i).*\\s(and|or|not|in)\\s.*")) {
                return;
            }
            fields.add(new Field(matcher.group(1), matcher.group(2)));
        }
        parameter.setValue(new FieldListReportParameterValue(fields));
    }
}
