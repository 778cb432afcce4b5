package com.brineren.confluence.workflowreports.macro.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter's list of texts, e.g. the space keys of a comma separated "space" parameter.
 */
public class StringListReportParameterValue extends ReportParameterValue {

    private final List<String> value;

    public StringListReportParameterValue(List<String> value) {
        this.value = new ArrayList<>(value);
    }

    public List<String> getValue() {
        return value;
    }
}
