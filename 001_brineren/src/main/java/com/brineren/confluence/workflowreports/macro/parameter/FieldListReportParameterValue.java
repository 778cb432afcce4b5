package com.brineren.confluence.workflowreports.macro.parameter;

import com.brineren.confluence.workflowreports.model.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * A CQL filter given as a list of fields and values, each meaning {@code field = "value"}.
 */
public class FieldListReportParameterValue extends ReportParameterValue {

    private final List<Field> value;

    public FieldListReportParameterValue(List<Field> value) {
        this.value = new ArrayList<>(value);
    }

    public List<Field> getValue() {
        return value;
    }
}
