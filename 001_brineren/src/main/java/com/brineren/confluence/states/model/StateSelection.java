package com.brineren.confluence.states.model;

import com.brineren.confluence.states.StateException;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The states a user may choose as the next state. The names come from the markup; once the
 * workflow is initialised they are resolved to the states of the container.
 */
public class StateSelection extends WorkflowElement implements Macroable {

    private static final long serialVersionUID = 1L;

    private final List<String> allowedStateNames;
    private List<State> allowedStates = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public StateSelection(List conditions, String[] stateNames) {
        super(conditions);
        this.allowedStateNames = stateNames == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stateNames));
    }

    /**
     * A selection of states known already, e.g. the implicit "any other state" selection.
     */
    protected StateSelection(List<State> states) {
        super(null);
        this.allowedStateNames = new ArrayList<>();
        for (State state : states) {
            allowedStateNames.add(state.getName());
        }
        this.allowedStates = new ArrayList<>(states);
    }

    /**
     * The states to choose from, in markup order; empty until the names are resolved.
     */
    public List<State> getAllowedStates() {
        return allowedStates;
    }

    public List<String> getAllowedStateNames() {
        return Collections.unmodifiableList(allowedStateNames);
    }

    /**
     * Resolves the state names against the container.
     *
     * @throws StateException when a name is not a state of the container
     */
    public void validateAllowedStateNames(StatesContainer statesContainer) throws StateException {
        List<State> resolved = new ArrayList<>(allowedStateNames.size());
        for (String name : allowedStateNames) {
            State state = statesContainer.getState(name);
            if (state == null) {
                throw new StateException("State " + name + " does not exist");
            }
            resolved.add(state);
        }
        allowedStates = resolved;
    }

    /**
     * Replaces a state name after the state was renamed.
     */
    public void renameState(String oldName, String newName) {
        for (int i = 0; i < allowedStateNames.size(); i++) {
            if (allowedStateNames.get(i).equals(oldName)) {
                allowedStateNames.set(i, newName);
            }
        }
    }

    /**
     * Drops a removed state from the choice.
     */
    public void removeState(State state) {
        allowedStateNames.remove(state.getName());
        allowedStates.remove(state);
    }

    public boolean isEmpty() {
        return allowedStateNames.isEmpty();
    }

    /**
     * False: the user picks the state.
     */
    public boolean isAutoSelect() {
        return false;
    }

    /**
     * True: the selection was written in the markup.
     */
    public boolean isExplicit() {
        return true;
    }

    /**
     * The selection as the state macro's "select" parameter holds it, e.g. "Review,Published".
     */
    public String getAllowedStateNamesAsString() {
        return String.join(",", allowedStateNames);
    }

    /**
     * Selections are written as parameters of the state macro, so there is no macro of their own.
     */
    @Override
    public SerializableMacro toMacro() {
        return null;
    }

    @Override
    public String toString() {
        return "StateSelection{" + "allowedStates=" + allowedStateNames + '}';
    }
}
