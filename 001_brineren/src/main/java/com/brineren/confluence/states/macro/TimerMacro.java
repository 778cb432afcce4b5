/*
 * Turns a bodiless timer macro into a Timer for the enclosing workflow element: execute checks the
 * name, picks the timer's source from the parameters, and adds the timer through getElementsList,
 * rendering nothing.
 */
package com.brineren.confluence.states.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.ValueReference;

import java.util.Map;

/**
 * {timer:Name|period=2d} inside a state: the state expires after the period. The period may also
 * be a workflow parameter reference (period=@Review period@), or a fixed date
 * (date=yyyy-MM-dd HH:mm). Adds a Timer to the element list and renders nothing.
 */
public class TimerMacro extends AbstractWorkflowElementMacro {

    /**
     * No body: everything the timer needs comes from its parameters.
     */
    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        MacroParameters params = new MacroParameters(parameters, renderContext);
        // The name comes from the "name" parameter, or else from the first positional parameter.
        String name = params.get(new String[]{"name", "0"}, true);
        if (!Timer.isValidName(name)) {
            throw new MacroException("Invalid timer name '" + name + "'");
        }
        String period = params.get(new String[]{"period", "duration"});
        String date = params.get(new String[]{"date", "instant"});
        Timer timer;
        // Period takes precedence over date, so when both are given the date is ignored; a value
        // reference is checked before period parsing.
        try {
            if (period != null && ValueReference.isValueReference(period)) {
                // The trimmed reference loses its first and last characters, so "@Review period@"
                // becomes the parameter name "Review period".
                timer = new Timer(name, period.trim().substring(1, period.trim().length() - 1));
            } else if (period != null) {
                timer = new Timer(name, TimerUtils.parsePeriod(period));
            } else if (date != null) {
                timer = new Timer(name, Timer.FORMATTER.parseDateTime(date).toDate());
            } else {
                throw new MacroException("The timer " + name + " needs a period or a date");
            }
        } catch (IllegalArgumentException e) {
            throw new MacroException("Invalid timer " + name + ": " + e.getMessage());
        }
        getElementsList(renderContext).add(timer);
        return "";
    }
}
