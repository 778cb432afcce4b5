package com.brineren.confluence.workflow.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A workflow state as the REST resources show it. nameTranslation is set only for the built-in
 * state names, when the app translates them; transitions and selectableStates only for the current
 * state of a page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class State {
    public String name;
    public String nameTranslation;
    public String description;
    public String colour;
    public boolean finalState;
    public boolean hideFromPath;
    public StateTransitions transitions;
    /**
     * The states the current user may select now, in markup order.
     */
    public List<String> selectableStates;

    /**
     * JAXB and Jackson need this constructor to create the object before filling its fields.
     */
    public State() {
    }

    public State(com.brineren.confluence.states.model.State state) {
        this.name = state.getName();
        this.description = state.getDescription();
        this.colour = state.getColour();
        this.finalState = state.isFinalState();
        this.hideFromPath = state.isHideFromPath();
    }

    /**
     * The states a state leads to, by the names its markup gives them; a null name means no such
     * transition. selections lists every state offered by the state's selections, each once.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateTransitions {
        public String approved;
        public String rejected;
        public String updated;
        public String expired;
        public String completed;
        public List<String> selections = new ArrayList<>();

        public StateTransitions() {
        }

        public StateTransitions(com.brineren.confluence.states.model.State state) {
            this.approved = state.getApprovedStateName();
            this.rejected = state.getRejectedStateName();
            this.updated = state.getUpdatedStateName();
            this.expired = state.getExpiredStateName();
            this.completed = state.getCompletedStateName();
            for (com.brineren.confluence.states.model.StateSelection selection : state.getStateSelections()) {
                for (String stateName : selection.getAllowedStateNames()) {
                    if (!selections.contains(stateName)) {
                        selections.add(stateName);
                    }
                }
            }
        }
    }
}
