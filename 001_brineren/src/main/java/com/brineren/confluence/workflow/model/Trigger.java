package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.tasks.event.TaskEvent;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs its action markup when an event of its kind happens on a page and its conditions hold.
 * Written as {trigger:event|conditions|newevent=...|queue=true}action markup{trigger}.
 * The event is given as a prototype instance: an event triggers it when it is of the prototype's
 * class, or implements one of the event interfaces the prototype implements (the Dummy* events
 * stand for an event interface).
 */
public class Trigger extends WorkflowElement implements Macroable {

    private static final long serialVersionUID = 1L;

    public static final String MACRO_NAME = "trigger";
    public static final String PARAM_NEW_EVENT = "newevent";
    public static final String PARAM_QUEUE = "queue";
    public static final String PARAM_PARTIAL = "partial";
    public static final String PARAM_APPROVAL = "approval";

    private final transient ConfluenceEvent event;
    private final boolean queued;
    private final String eventName;
    private final String action;
    private final boolean partial;
    private final String newEvent;
    private final String approvalName;

    /**
     * @param event        prototype of the events that fire this trigger
     * @param queued       run the action later as a background job instead of at once
     * @param eventName    the event name as written in markup (null for implicit triggers)
     * @param conditions   conditions that must all hold
     * @param action       the action wiki markup
     * @param partial      for approval events: fire on each single approval, not only on the last
     * @param newEvent     name of the custom event published after the action ran
     * @param approvalName for approval events: the approval it listens to (null for any)
     */
    public Trigger(ConfluenceEvent event, boolean queued, String eventName, List<Condition> conditions, String action,
            boolean partial, String newEvent, String approvalName) {
        super(conditions);
        this.event = event;
        this.queued = queued;
        this.eventName = eventName;
        this.action = action;
        this.partial = partial;
        this.newEvent = newEvent;
        this.approvalName = approvalName;
    }

    public ConfluenceEvent getEvent() {
        return event;
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isPartial() {
        return partial;
    }

    public String getApprovalName() {
        return approvalName;
    }

    public String getNewEvent() {
        return newEvent;
    }

    /**
     * The action markup to run for the event.
     */
    public String getAction(ConfluenceEvent event) {
        return action;
    }

    /**
     * The action markup without surrounding blanks; never null.
     */
    public String getTrimmedAction(ConfluenceEvent event) {
        String result = getAction(event);
        return result == null ? "" : result.trim();
    }

    /**
     * Whether the event is one this trigger listens to (its conditions aside).
     */
    public boolean isTriggeredBy(ConfluenceEvent candidate) {
        if (candidate == null || event == null) {
            return false;
        }
        if (event instanceof WorkflowCustomEvent) {
            // custom events are told apart by their name only
            return candidate instanceof WorkflowCustomEvent
                    && StringUtils.equals(((WorkflowCustomEvent) event).getEventName(), ((WorkflowCustomEvent) candidate).getEventName());
        }
        // a prototype stands for its class, or for every event that has all the interfaces its class declares
        // (the dummy prototypes declare only the one event interface they stand for)
        Class<?>[] eventInterfaces = event.getClass().getInterfaces();
        boolean sameKind = event.getClass().isInstance(candidate)
                || (eventInterfaces.length > 0 && Arrays.stream(eventInterfaces).allMatch(type -> type.isInstance(candidate)));
        if (!sameKind) {
            return false;
        }
        if (event instanceof TaskEvent) {
            // a task event prototype may name the task and the state it listens to
            TaskEvent prototype = (TaskEvent) event;
            TaskEvent taskEvent = (TaskEvent) candidate;
            if (prototype.getTask() != null && (taskEvent.getTask() == null
                    || !StringUtils.equals(prototype.getTask().getName(), taskEvent.getTask().getName()))) {
                return false;
            }
            if (prototype.getState() != null && prototype.getState().getState() != null && (taskEvent.getState() == null
                    || !StringUtils.equals(prototype.getState().getState(), taskEvent.getState().getState()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the value store's event fires this trigger and every condition holds.
     */
    @Override
    public boolean evaluate(ValueStore valueStore) throws WorkflowException {
        return isTriggeredBy(valueStore.getEvent()) && super.evaluate(valueStore);
    }

    @Override
    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro(MACRO_NAME, true);
        macro.addParameter(eventName);
        if (event instanceof TaskEvent) {
            // the task and state a task event listens to, as TriggerMacro reads them
            TaskEvent prototype = (TaskEvent) event;
            macro.addParameter("task", prototype.getTask() == null ? null : prototype.getTask().getName());
            macro.addParameter("state", prototype.getState() == null ? null : prototype.getState().getState());
        }
        for (Condition condition : conditions) {
            if (condition.isApplicableToProduct()) {
                condition.addMacroParameters(macro);
            }
        }
        macro.addParameter(PARAM_APPROVAL, approvalName);
        if (partial) {
            macro.addParameter(PARAM_PARTIAL, true);
        }
        if (queued) {
            macro.addParameter(PARAM_QUEUE, true);
        }
        macro.addParameter(PARAM_NEW_EVENT, newEvent);
        macro.setBody(action == null ? "" : action.trim());
        return macro;
    }

    @Override
    public String toString() {
        return "Trigger{" + eventName + ", conditions=" + conditions + "}";
    }
}
