/*
 * Compares the condition's value, exactly and case-sensitively, with the page's current state
 * name. That name comes from the recorded page state, or from the workflows' initial state when
 * nothing is recorded.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;

/**
 * Holds when the page is in the named state. A page without a recorded state is in the initial
 * state of its workflows.
 */
public class StateCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "state";

    public StateCondition(boolean negate, String state) {
        super(negate, state);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getState() {
        return getValue();
    }

    @Override
    protected boolean test(ValueStore valueStore) {
        // A null value never holds, and a value of "Draft" fails against a recorded "draft".
        return getValue() != null && getValue().equals(getCurrentStateName(valueStore));
    }

    /**
     * Returns null when there is neither a recorded state nor a workflow with an initial state,
     * which makes test false.
     */
    static String getCurrentStateName(ValueStore valueStore) {
        PageState pageState = valueStore.getPageState();
        if (pageState != null) {
            return pageState.getState();
        }
        PageWorkflows pageWorkflows = valueStore.getPageWorkflows();
        State initialState = pageWorkflows == null ? null : pageWorkflows.getInitialState();
        return initialState == null ? null : initialState.getName();
    }
}
