package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.io.Serializable;

/**
 * A test on the page a workflow element applies to. Written in markup as a macro parameter
 * ({@link #getType()}={@link #getValue()}); a leading '!' in the value negates it.
 */
public abstract class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean negate;
    private final String value;

    protected Condition(boolean negate, String value) {
        this.negate = negate;
        this.value = value;
    }

    /**
     * The markup parameter name of this condition, e.g. "user" or "state".
     */
    public abstract String getType();

    /**
     * The plain test, before negation.
     */
    protected abstract boolean test(ValueStore valueStore) throws WorkflowException;

    public boolean evaluate(ValueStore valueStore) throws WorkflowException {
        return test(valueStore) != negate;
    }

    public boolean isNegate() {
        return negate;
    }

    public String getValue() {
        return value;
    }

    /**
     * Whether the condition is written back into the element markup. Conditions the workflow
     * adds by itself are not.
     */
    public boolean isApplicableToProduct() {
        return true;
    }

    public void addMacroParameters(SerializableMacro macro) {
        macro.addParameter(getType(), (negate ? "!" : "") + value);
    }

    @Override
    public String toString() {
        return getType() + "=" + (negate ? "!" : "") + value;
    }
}
