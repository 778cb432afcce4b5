package com.brineren.confluence.workflowreports.model;

/**
 * A CQL field and the value it must have.
 */
public class Field {

    private final String name;
    private final String value;

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
