package com.brineren.confluence.workflowreports.model.presenter.cql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A CQL clause on a field: {@code name = "value"}, or {@code name IN ("a","b")} for a list. Quotes and backslashes in
 * values are escaped.
 */
public class CqlParam implements CqlPrintable {

    private final String name;
    private final String value;
    private final List<String> values;

    public CqlParam(String name, String value) {
        this.name = name;
        this.value = value;
        this.values = null;
    }

    public CqlParam(String name, List<String> values) {
        this.name = name;
        this.value = null;
        this.values = new ArrayList<>(values);
    }

    @Override
    public String toCqlString() {
        if (values == null) {
            return name + " = " + quote(value);
        }
        return name + " IN (" + values.stream().map(CqlParam::quote).collect(Collectors.joining(",")) + ")";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
