/*
 * Reads one workflow parameter definition. The name is checked, then the type, options and value
 * are read, and a list value is checked against its options. The definition is appended to the
 * element list with the body, or else the description parameter, as its description.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.WorkflowParameterDefinition;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.List;
import java.util.Map;

/**
 * {workflowparameter:Name|type=string|value=...|options=a,b|edit=true}description{workflowparameter}:
 * adds a workflow parameter. A list parameter's value must be one of its options. Renders nothing.
 */
public class WorkflowParameterMacro extends AbstractWorkflowElementMacro {

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        MacroParameters params = new MacroParameters(parameters, renderContext);
        String name = params.get(new String[]{"name", "0"}, true);
        // Names containing '@' or '|' fail the render.
        if (name.contains("@") || name.contains("|")) {
            throw new MacroException("Invalid workflow parameter name '" + name + "'");
        }
        WorkflowParameterType type = WorkflowParameterType.parse(params.get("type"));
        List<String> options = WorkflowParameterDefinition.parseOptions(params.get(new String[]{"options", "list"}));
        String value = params.get(new String[]{"value", "default"});
        // Only LIST parameters are checked, and only when a value is given: options=a,b with
        // value=c fails.
        if (type == WorkflowParameterType.LIST && value != null && !options.contains(value)) {
            throw new MacroException("The value of workflow parameter " + name + " is not one of its options");
        }
        // A non-blank body wins over the "description" parameter, and a blank body falls back to
        // it.
        String description = body == null || body.trim().isEmpty() ? params.get("description") : body.trim();
        getElementsList(renderContext).add(new WorkflowParameterDefinition(name, type, value, options, description,
                params.getFlagWithDefault(new String[]{"edit", "editable"}, false)));
        return "";
    }
}
