/*
 * Immutable action holding input fields, an execute flag and an initialized flag, all fixed by the
 * single constructor.
 */
package com.brineren.workflow.model;

import java.util.List;

public class FormAction implements Action {

    private final boolean canExecute;
    private final List<InputField> inputFields;

    private final boolean initialized;

    public FormAction(boolean canExecute, List<InputField> inputFields, boolean initialized) {
        this.canExecute = canExecute;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getInputFields.
        this.inputFields = inputFields;
        this.initialized = initialized;
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }

    @Override
    public String getName() {
        // Returns the empty string for every instance, whatever the fields hold.
        return "";
    }

    @Override
    public boolean canExecute() {
        return canExecute;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
