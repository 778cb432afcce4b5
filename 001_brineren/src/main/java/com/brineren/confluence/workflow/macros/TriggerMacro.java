/*
 * Reads one trigger while a workflow is parsed. The event name decides whether "state" is an event
 * setting or a condition. The remaining parameters go through parseParameters for their conditions
 * only, and the body is kept unrendered as the action before the Trigger is appended to the
 * element list.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.TriggerEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * {trigger:event|conditions|newevent=...|queue=true|partial=true|approval=...}action markup{trigger}:
 * adds a Trigger to the element list. The body holds the action macros, kept as they are and run
 * when the event happens. For task events "task" and "state" name the task and state listened to
 * (they are no conditions then). Renders nothing.
 */
public class TriggerMacro extends AbstractWorkflowElementMacro {

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        MacroParameters params = new MacroParameters(parameters, renderContext);
        String eventName = params.get(new String[]{"0", "event"}, true);
        // Any event name starting with "task", in any case, counts as a task event, e.g.
        // "TaskComplete".
        boolean taskEvent = eventName.toLowerCase().startsWith("task");
        String task = params.get("task");
        // For other events "state" is left in the parameters, so parseParameters turns it into a
        // StateCondition.
        String state = taskEvent ? params.get("state") : null;

        Map<Object, Object> conditionParameters = new HashMap<>(parameters);
        // The event and the trigger settings are removed before parsing. Flags and other settings
        // from parseParameters go into throwaway collections, and only the conditions are used.
        for (String key : new String[]{"0", "event", Trigger.PARAM_NEW_EVENT, Trigger.PARAM_QUEUE, Trigger.PARAM_PARTIAL, Trigger.PARAM_APPROVAL, "task"}) {
            conditionParameters.remove(key);
        }
        if (taskEvent) {
            conditionParameters.remove("state");
        }
        List<Condition> conditions = new ArrayList<>();
        parseParameters(conditionParameters, conditions, new ArrayList(), new HashMap(), getAbstractPage(renderContext));

        String action = body == null ? "" : body.trim();
        // A trigger needs an action body or a newevent to raise; a body of only whitespace counts
        // as none.
        if (StringUtils.isBlank(action) && StringUtils.isBlank(params.get(Trigger.PARAM_NEW_EVENT))) {
            throw new MacroException("The trigger on " + eventName + " has no action");
        }
        // The raw event name is kept alongside the event prototype built from the event, task and
        // state.
        Trigger trigger = new Trigger(TriggerEvents.getPrototype(eventName, task, state), params.getFlag(Trigger.PARAM_QUEUE),
                eventName, conditions, action, params.getFlag(Trigger.PARAM_PARTIAL), params.get(Trigger.PARAM_NEW_EVENT),
                params.get(Trigger.PARAM_APPROVAL));
        getElementsList(renderContext).add(trigger);
        return "";
    }
}
