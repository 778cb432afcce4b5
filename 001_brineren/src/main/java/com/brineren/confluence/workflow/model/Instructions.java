/*
 * Holds the three parts of an instructions macro and writes them back as one macro. The title and
 * style become parameters and the body becomes the macro body.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

/**
 * Instructions shown to people creating content under the workflow: a title, a wiki markup body
 * and a message style. Written as {workflow-instructions:title=...|style=...}body{workflow-instructions}.
 */
public class Instructions extends WorkflowElement implements Macroable {

    private static final long serialVersionUID = 1L;

    public static final String MACRO_NAME = "workflow-instructions";

    private final String title;
    private final String body;
    private final String style;

    public Instructions(String title, String body, String style) {
        // No conditions are given to the base element.
        super(null);
        this.title = title;
        this.body = body;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getStyle() {
        return style;
    }

    @Override
    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro(MACRO_NAME, true);
        macro.addParameter("title", title);
        macro.addParameter("style", style);
        // A null body is written as an empty body, and other bodies lose surrounding blanks, so "
        // Read this\n" is written as "Read this".
        macro.setBody(body == null ? "" : body.trim());
        return macro;
    }
}
