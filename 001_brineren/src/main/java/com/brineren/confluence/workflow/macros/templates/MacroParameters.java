package com.brineren.confluence.workflow.macros.templates;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads macro parameters, each under one or several accepted names. Subclasses read their values
 * in field initializers or their constructor, both of which run after this constructor has stored
 * the parameters.
 */
public class MacroParameters {

    private final Map parameters;
    private final RenderContext renderContext;

    public MacroParameters(Map parameters, RenderContext renderContext) throws MacroException {
        if (parameters == null) {
            throw new MacroException("no macro parameters");
        }
        this.parameters = parameters;
        this.renderContext = renderContext;
    }

    public Map getParameters() {
        return parameters;
    }

    /**
     * The page or blog post being rendered, or null outside one.
     */
    public AbstractPage getAbstractPage() {
        if (renderContext instanceof PageContext) {
            ContentEntityObject entity = ((PageContext) renderContext).getEntity();
            if (entity instanceof AbstractPage) {
                return (AbstractPage) entity;
            }
        }
        return null;
    }

    /**
     * The trimmed value, or null when it is missing or blank.
     */
    public String get(String name) {
        Object value = parameters.get(name);
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        return value.toString().trim();
    }

    /**
     * The value of the first of the names that is given.
     */
    public String get(String[] names) {
        for (String name : names) {
            String value = get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * As {@link #get(String[])}; a required parameter that is missing fails.
     */
    public String get(String[] names, boolean required) throws MacroException {
        String value = get(names);
        if (value == null && required) {
            throw new MacroException("Parameter '" + names[0] + "' is required");
        }
        return value;
    }

    /**
     * True for "true", "yes", "on" or "1" (any case); false when missing or anything else.
     */
    public boolean getFlag(String name) {
        return getFlagWithDefault(name, false);
    }

    public boolean getFlag(String[] names) {
        return getFlagWithDefault(names, false);
    }

    public boolean getFlagWithDefault(String name, boolean defaultValue) {
        return getFlagWithDefault(new String[]{name}, defaultValue);
    }

    /**
     * The flag of the first of the names that is given, or the default when none is.
     */
    public boolean getFlagWithDefault(String[] names, boolean defaultValue) {
        String value = get(names);
        if (value == null) {
            return defaultValue;
        }
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1");
    }

    /**
     * The number given under one of the names, or the default when none is given.
     */
    public int getInt(String[] names, int defaultValue) throws MacroException {
        String value = get(names);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new MacroException("Parameter '" + names[0] + "' must be a number: " + value);
        }
    }
}
