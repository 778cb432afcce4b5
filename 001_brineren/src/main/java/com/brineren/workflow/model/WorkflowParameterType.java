package com.brineren.workflow.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.annotations.ApiModel;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@ApiModel
@XmlEnum
/**
 * Available type for workflow parameters
 */
public enum WorkflowParameterType {
    /** Free text value. */
    @XmlEnumValue(value="string")
    STRING("string"),
    /** A single user. */
    @XmlEnumValue(value="user")
    USER("user"),
    /** A user or a group. */
    @XmlEnumValue(value="userorgroup")
    USERORGROUP("userorgroup"),
    /** A group. */
    @XmlEnumValue(value="group")
    GROUP("group"),
    /** A duration. */
    @XmlEnumValue(value="duration")
    DURATION("duration"),
    /**
     * A value chosen from the parameter options.
     */
    @XmlEnumValue(value="list")
    LIST("list");
    
    private final String name;

    WorkflowParameterType(String name) {
        this.name = name;
    }

    /** Case-insensitive lookup by name; unknown names fall back to {@link #DEFAULT}. */
    @JsonCreator
    @org.codehaus.jackson.annotate.JsonCreator
    public static WorkflowParameterType parse(String name) {
        for (WorkflowParameterType workflowParameterType : values()) {
            if (workflowParameterType.name.equalsIgnoreCase(name)) {
                return workflowParameterType;
            }
        }
        // A null name also ends up here, since equalsIgnoreCase(null) is always false.
        return DEFAULT;
    }    
    
    /**
     * An alias of STRING, not an extra constant, so values() never includes it.
     */
    public final static WorkflowParameterType DEFAULT = STRING;

    public String getName() {
        return name;
    }

    /**
     * Gives the lower-case name, e.g. USERORGROUP prints as userorgroup.
     */
    public String toString() {
        return getName();
    }    
}
