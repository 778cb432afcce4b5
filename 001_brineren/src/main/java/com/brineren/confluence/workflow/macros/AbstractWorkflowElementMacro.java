package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.workflow.macros.templates.BaseMacro;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.GroupCondition;
import com.brineren.confluence.workflow.model.HasLabelCondition;
import com.brineren.confluence.workflow.model.StateCondition;
import com.brineren.confluence.workflow.model.UserCondition;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the macros a workflow is written with. Parsing a workflow is rendering its markup: each
 * element macro renders nothing and adds its element to the list kept in the render context under
 * {@link #ELEMENTS_KEY}. A macro with nested elements renders its body into a context of its own
 * and collects the elements found there.
 */
public abstract class AbstractWorkflowElementMacro extends BaseMacro {

    /**
     * Render context key of the element list (an ArrayList of WorkflowElement).
     */
    public static final String ELEMENTS_KEY = "workflow";

    private WikiStyleRenderer wikiStyleRenderer;

    /**
     * The elements collected so far in this render context; created on first use.
     */
    @SuppressWarnings("unchecked")
    protected List<WorkflowElement> getElementsList(RenderContext renderContext) {
        Object elements = renderContext.getParam(ELEMENTS_KEY);
        if (!(elements instanceof ArrayList)) {
            elements = new ArrayList<WorkflowElement>();
            renderContext.addParam(ELEMENTS_KEY, elements);
        }
        return (List<WorkflowElement>) elements;
    }

    /**
     * Renders a body (wiki markup) in the given context; the elements it holds land in that
     * context's element list. With NO_RENDER the body is returned as it is.
     */
    protected String render(String body, RenderContext renderContext, RenderMode renderMode) throws MacroException {
        if (StringUtils.isBlank(body)) {
            return "";
        }
        if (renderMode == null || renderMode.renderNothing()) {
            return body;
        }
        WikiStyleRenderer renderer = getWikiStyleRenderer();
        if (renderer == null) {
            throw new MacroException("no wiki renderer to render the macro body with");
        }
        return renderer.convertWikiToXHtml(renderContext, body);
    }

    /**
     * Turns the condition parameters (user, group, state, haslabel, allowedassignusers,
     * allowedassigngroups; a value starting with '!' negates) into conditions, collects unnamed
     * parameters as flags, and copies every other parameter into macroParams, whose entries
     * hold the defaults.
     */
    @SuppressWarnings("unchecked")
    protected void parseParameters(Map parameters, List<Condition> conditions, List flags, Map macroParams, AbstractPage page) throws MacroException {
        for (Object entryObject : parameters.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            String key = String.valueOf(entry.getKey());
            String value = entry.getValue() == null ? null : entry.getValue().toString().trim();
            if (StringUtils.isBlank(value)) {
                continue;
            }
            boolean negate = value.startsWith("!");
            String conditionValue = negate ? value.substring(1).trim() : value;
            switch (key) {
                case UserCondition.TYPE:
                case UserCondition.ALLOWED_ASSIGN_TYPE:
                    conditions.add(new UserCondition(key, negate, conditionValue));
                    break;
                case GroupCondition.TYPE:
                case GroupCondition.ALLOWED_ASSIGN_TYPE:
                    conditions.add(new GroupCondition(key, negate, conditionValue));
                    break;
                case StateCondition.TYPE:
                    conditions.add(new StateCondition(negate, conditionValue));
                    break;
                case HasLabelCondition.TYPE:
                    conditions.add(new HasLabelCondition(negate, conditionValue));
                    break;
                default:
                    if (StringUtils.isNumeric(key)) {
                        flags.add(value);
                    } else {
                        macroParams.put(key, value);
                    }
            }
        }
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Workflow definitions are read on behalf of signed-in users only.
     */
    public boolean allowsAnonymousUser() {
        return false;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    protected WikiStyleRenderer getWikiStyleRenderer() {
        if (wikiStyleRenderer == null) {
            wikiStyleRenderer = (WikiStyleRenderer) ContainerManager.getComponent("wikiStyleRenderer");
        }
        return wikiStyleRenderer;
    }
}
