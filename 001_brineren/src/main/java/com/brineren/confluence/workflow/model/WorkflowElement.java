package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the elements a workflow is written with (states, approvals, tasks, timers, triggers,
 * ...). Each element may be guarded by conditions, all of which must hold for it to apply.
 */
public abstract class WorkflowElement implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<Condition> conditions;

    /**
     * A null list gives an element without conditions.
     */
    @SuppressWarnings("unchecked")
    public WorkflowElement(List conditions) {
        this.conditions = conditions == null ? new ArrayList<>() : new ArrayList<>(conditions);
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Puts the condition in front of the others, so it is checked first.
     */
    public void prependCondition(Condition condition) {
        conditions.add(0, condition);
    }

    /**
     * True when every condition holds for the value store; an element without conditions always
     * applies.
     */
    public boolean evaluate(ValueStore valueStore) throws WorkflowException {
        for (Condition condition : conditions) {
            if (!condition.evaluate(valueStore)) {
                return false;
            }
        }
        return true;
    }
}
