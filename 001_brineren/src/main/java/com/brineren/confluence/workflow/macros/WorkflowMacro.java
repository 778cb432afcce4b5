/*
 * Parses one workflow definition. The macro parameters become the workflow's name and properties,
 * and the body is rendered in a separate page context so the element macros inside fill that
 * context's own element list. Each collected element is then sorted into the Workflow by its type.
 * Faulty elements are gathered as messages rather than thrown, so such a workflow is still
 * appended to the outer context's workflow list. A failure to build the separate context or to
 * render the body ends the render with a MacroException instead.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {workflow:name=...|...}states, triggers, parameters, instructions{workflow}: renders its body
 * to collect the elements and adds the Workflow they make to the render context's workflow list
 * ({@link #WORKFLOWS_KEY}). A faulty element does not stop it: the workflow then carries the error
 * message. Renders nothing.
 */
public class WorkflowMacro extends AbstractWorkflowElementMacro {
    private static final Logger log = LoggerFactory.getLogger(WorkflowMacro.class);

    /**
     * Render context key of the list of workflows read while rendering.
     */
    public static final String WORKFLOWS_KEY = "com.brineren.workflows";

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        MacroParameters params = new MacroParameters(parameters, renderContext);
        Workflow workflow = new Workflow();
        workflow.setName(params.get(new String[]{Workflow.PARAM_NAME, "0"}));
        Map<String, String> properties = new LinkedHashMap<>();
        // Every named parameter, "name" included, is kept as a string property in the order the
        // parameter map yields them; the unnamed "0" and null values are left out.
        for (Object entry : parameters.entrySet()) {
            Map.Entry<Object, Object> parameter = (Map.Entry<Object, Object>) entry;
            String key = String.valueOf(parameter.getKey());
            if (!"0".equals(key) && parameter.getValue() != null) {
                properties.put(key, parameter.getValue().toString());
            }
        }
        workflow.setProperties(properties);

        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(workflow.getName())) {
            errors.add("The workflow has no name");
        }

        // Elements are collected in a context made from a copy of the page, or from a new Page
        // when there is none. Its element list therefore starts empty, and this workflow's
        // elements stay apart from the outer context's.
        AbstractPage page = getAbstractPage(renderContext);
        RenderContext elementsContext = createElementsContext(page);
        // The body came in unrendered (NO_RENDER body mode) and is rendered fully here so the
        // element macros inside it run.
        String output = render(body, elementsContext, RenderMode.ALL);
        if (StringUtils.isNotBlank(output)) {
            // element macros render nothing, so any output is an error message or stray text
            errors.add(toText(output));
        }

        // A failing element adds its message and the loop goes on, so one bad element does not
        // hide the others.
        for (WorkflowElement element : getElementsList(elementsContext)) {
            try {
                addElement(workflow, element);
            } catch (WorkflowException e) {
                errors.add(e.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            // Messages are joined one per line, and the workflow is still added below.
            workflow.setErrorMessage(String.join("\n", errors));
            log.debug("workflow {} has errors: {}", workflow.getName(), workflow.getErrorMessage());
        }

        getWorkflows(renderContext).add(workflow);
        return "";
    }

    /**
     * A State is added with null as the first argument. An element of any type not handled here is
     * reported using its class's simple name.
     */
    private void addElement(Workflow workflow, WorkflowElement element) throws WorkflowException {
        if (element instanceof State) {
            workflow.addState(null, (State) element);
        } else if (element instanceof Trigger) {
            workflow.addTrigger((Trigger) element);
        } else if (element instanceof WorkflowParameter) {
            workflow.addWorkflowParameter((WorkflowParameter) element);
        } else if (element instanceof Instructions) {
            workflow.setCreateInstructions((Instructions) element);
        } else if (element instanceof ReadAck) {
            workflow.setReadAck((ReadAck) element);
        } else {
            throw new WorkflowException("A " + element.getClass().getSimpleName() + " can only be defined within a state");
        }
    }

    /**
     * The workflows read so far in this render context; created on first use.
     */
    @SuppressWarnings("unchecked")
    public static List<Workflow> getWorkflows(RenderContext renderContext) {
        Object workflows = renderContext.getParam(WORKFLOWS_KEY);
        // Any value under the key that is not a List is replaced by a new list.
        if (!(workflows instanceof List)) {
            workflows = new ArrayList<Workflow>();
            renderContext.addParam(WORKFLOWS_KEY, workflows);
        }
        return (List<Workflow>) workflows;
    }

    private RenderContext createElementsContext(AbstractPage page) throws MacroException {
        try {
            AbstractPage copy = page == null ? new Page() : (AbstractPage) page.clone();
            return copy.toPageContext();
        } catch (Exception e) {
            throw new MacroException("Error cloning page");
        }
    }

    /**
     * The text of rendered HTML, without tags and with entities read back.
     */
    static String toText(String html) {
        // Tags become spaces before entities are read back, so escaped text like &lt;b&gt; is not
        // taken for a tag and adjacent cells stay apart: "<td>a</td><td>b &amp; c</td>" gives "a b
        // & c".
        return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(html.replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
    }
}
