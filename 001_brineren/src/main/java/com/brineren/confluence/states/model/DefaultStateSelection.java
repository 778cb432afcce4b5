package com.brineren.confluence.states.model;

import java.util.List;

/**
 * The implicit selection a state gets when its markup offers none: any other state of the
 * workflow. It is not written back to the markup.
 */
public class DefaultStateSelection extends StateSelection {

    private static final long serialVersionUID = 1L;

    public DefaultStateSelection(List<State> states) {
        super(states);
    }

    @Override
    public boolean isExplicit() {
        return false;
    }

    @Override
    public String toString() {
        return "DefaultStateSelection{" + "allowedStates=" + getAllowedStateNames() + '}';
    }
}
