/*
 * Describes one workflow parameter: its name, type, option list, description, page-editable flag
 * and a mutable value. It is built as a workflow element without conditions. toMacro writes it
 * back as a workflowparameter macro and leaves out the parts that have default values.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A workflow parameter as defined in markup:
 * {workflowparameter:Name|type=list|options=a,b|value=a|edit=true}description{workflowparameter}.
 * Its value can be referred to in the workflow as @Name@.
 */
public class WorkflowParameterDefinition extends WorkflowElement implements WorkflowParameter, Macroable {

    private static final long serialVersionUID = 1L;

    public static final String MACRO_NAME = "workflowparameter";

    private final String name;
    private final WorkflowParameterType type;
    private final List<String> options;
    private final String description;
    private final boolean pageEditable;
    /**
     * The only mutable field. setValue replaces it, and toMacro and toString show the latest
     * value.
     */
    private String value;

    public WorkflowParameterDefinition(String name, WorkflowParameterType type, String value, List<String> options,
            String description, boolean pageEditable) {
        super(null);
        this.name = name;
        // A null type becomes DEFAULT, which toMacro then leaves out of the markup.
        this.type = type == null ? WorkflowParameterType.DEFAULT : type;
        this.value = value;
        // Copies the caller's list, so later changes to it do not reach this object. getOptions
        // returns this internal copy, so edits through it do show in toMacro.
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
        this.description = description;
        this.pageEditable = pageEditable;
    }

    public static List<String> parseOptions(String options) {
        // Wraps the split result in an ArrayList, because Arrays.asList alone gives a fixed-size
        // list.
        return new ArrayList<>(Arrays.asList(MiscUtils.splitAndTrim(options)));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public WorkflowParameterType getType() {
        return type;
    }

    @Override
    public List<String> getOptions() {
        return options;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isPageEditable() {
        return pageEditable;
    }

    @Override
    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro(MACRO_NAME, true);
        // The name goes in as the macro's unnamed first parameter.
        macro.addParameter(name);
        if (type != WorkflowParameterType.DEFAULT) {
            macro.addParameter("type", type.getName());
        }
        // The value is always written, unlike type, options and edit, which appear only when they
        // differ from the default.
        macro.addParameter("value", value);
        if (!options.isEmpty()) {
            // Joined with bare commas: options [a, b] give "a,b".
            macro.addParameter("options", String.join(",", options));
        }
        if (pageEditable) {
            macro.addParameter("edit", true);
        }
        // A null description gives an empty body.
        macro.setBody(description == null ? "" : description);
        return macro;
    }

    @Override
    public String toString() {
        return "WorkflowParameter{" + name + "=" + value + "}";
    }
}
