/*
 * Models a move from a source state to a next state, fired by a Confluence event under a list of
 * conditions. A non-null source state adds a state condition to the front of the condition list,
 * so the transition applies only while content is in that state. getAction turns the firing event
 * into set-state macro text for the next state, choosing the form by event type.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.StateCondition;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.List;

import org.joda.time.DateTime;

public class Transition extends Trigger {

    private final State nextState;
    private final State sourceState;
    private final boolean forward;

    /**
     * Passing a null source leaves the conditions without a state guard, as the initial-state
     * transition in StatesContainer does.
     */
    public Transition(ConfluenceEvent event, List<Condition> conditions, State sourceState, State nextState, boolean forward) {
        super(event, false, null, conditions, null, false, null, null);
        if (sourceState != null) {
            prependCondition(new StateCondition(false, sourceState.getName()));
        }
        this.sourceState = sourceState;
        this.nextState = nextState;
        this.forward = forward;
    }

    public boolean isForward() {
        return forward;
    }

    public State getSourceState() {
        return sourceState;
    }

    public State getNextState() {
        return nextState;
    }

    public SerializableMacro toMacro() {
        return null;
    }

    public boolean evaluate(ValueStore valueStore) throws WorkflowException {
        return super.evaluate(valueStore);
    }

    /**
     * Event types are checked in order: a state select uses the chosen state, an expiry adds a
     * localized comment, a task completion writes a plain macro, and any other event gives
     * {set-state:Name} for the next state, or an empty string when there is none.
     */
    public String getAction(final ConfluenceEvent event) {
        if (event instanceof StateSelectEvent) {
            StateSelectEvent stateSelectEvent = (StateSelectEvent) event;
            return makeStateSelectionMacro(stateSelectEvent);
        } else if (event instanceof StateExpireEvent) {
            return makeStateExpirationMacro(nextState);
        } else if (event instanceof AllTasksCompleteEvent) {
            return makeAllTasksCompletedMacro(nextState);
        } else if (nextState == null) {
            return "";
        } else {
            return "{set-state:" + nextState.getName() + "}";
        }
    }

    private String makeAllTasksCompletedMacro(State nextState) {
        if (nextState == null) {
            return "";
        }
        SerializableMacro macro = new SerializableMacro("set-state");
        macro.addParameter(nextState.getName());
        return macro.toString();
    }

    private String makeStateExpirationMacro(State nextState) {
        if (nextState == null) {
            return "";
        }
        SerializableMacro macro = new SerializableMacro("set-state");
        macro.addParameter(nextState.getName()).addParameter("comment", ComalaI18nBean.getComalaI18nBean().getText("com.awp.stateexpired.comment"));
        return macro.toString();
    }

    /**
     * No selected state means no action. The comment and due date parameters are always added, the
     * due date possibly null; users and groups are added only when an assignment exists.
     */
    private String makeStateSelectionMacro(final StateSelectEvent stateSelectEvent) {
        if (stateSelectEvent.getSelectedState() == null) {
            return "";
        }
        Assignment assignment = stateSelectEvent.getAssignment();
        SerializableMacro macro = new SerializableMacro("set-state");
        macro.addParameter(stateSelectEvent.getSelectedState().getName())
                .addParameter("comment", stateSelectEvent.getComment())
                .addParameter("duedate", formatDueDate(stateSelectEvent.getAssignment()));
        if (assignment != null) {
            macro.addParameter("users", assignment.getAssignee())
                    .addParameter("groups", assignment.getGroups());
        }
        return macro.toString();
    }

    /**
     * Returns null without an assignment or due date, otherwise the date printed with the shared
     * timer format.
     */
    private String formatDueDate(Assignment assignment) {
        if (assignment != null && assignment.getDueDate() != null) {
            return Timer.FORMATTER.print(new DateTime(assignment.getDueDate()));
        }
        return null;
    }


}
