/*
 * Records the instructions for content created under a workflow by appending an Instructions
 * element, built from the title, the trimmed body and the style, to the render context's element
 * list.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.Instructions;

import java.util.Map;

/**
 * {workflow-instructions:title=...|style=...}wiki markup{workflow-instructions}: the instructions
 * shown when content is created under the workflow. Renders nothing.
 */
public class WorkflowInstructionsMacro extends AbstractWorkflowElementMacro {

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        MacroParameters params = new MacroParameters(parameters, renderContext);
        // The body arrives unrendered, since the inherited body render mode is NO_RENDER, and is
        // stored as markup; the title comes from "title" or the unnamed parameter.
        Instructions instructions = new Instructions(params.get(new String[]{"title", "0"}), body == null ? "" : body.trim(),
                params.get("style"));
        getElementsList(renderContext).add(instructions);
        return "";
    }
}
