package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Base of macros without a body, such as the report macros, which render a Velocity template.
 */
public abstract class NoBodyBaseMacro extends BaseMacro {

    public abstract String execute(Map parameters, RenderContext renderContext) throws MacroException;

    /**
     * A body, if one is given anyway, is ignored.
     */
    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        return execute(parameters, renderContext);
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Renders a Velocity template from the plugin's class path with the given context.
     */
    protected String renderTemplate(Map<String, Object> context, String template) {
        return VelocityUtils.getRenderedTemplate(template, context);
    }
}
