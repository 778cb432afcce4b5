/*
 * Renders a model as a SerializableMacro; the flag overload ignores its flag by default.
 */
package com.brineren.confluence.workflowcontainer.model;

public interface Macroable {
    SerializableMacro toMacro();

    default SerializableMacro toMacro(boolean workflowHasFinalState) {
        return this.toMacro();
    }
}
