/*
 * Describes one workflow state for a REST response: its name, description, colour, whether it is
 * hidden from the path, and its transitions.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "state")
@XmlAccessorType(XmlAccessType.NONE)
public class JsonWorkflowState {

    /**
     * With XmlAccessType.NONE, only these annotated public fields are bound, under the element
     * names given.
     */
    @XmlElement(name = "name")
    public String name;
    @XmlElement(name = "description")
    public String description;
    @XmlElement(name = "colour")
    public String colour;
    @XmlElement(name = "hideFromPath")
    public boolean hideFromPath;
    @XmlElement(name = "transitions")
    public com.brineren.confluence.workflow.rest.model.State.StateTransitions stateTransitions;

    public JsonWorkflowState(com.brineren.confluence.states.model.State state) {
        this.name = state.getName();
        this.description = state.getDescription();
        this.colour = state.getColour();
        this.hideFromPath = state.isHideFromPath();
        // Transitions are built from the same state through the StateTransitions constructor of
        // the REST State model.
        this.stateTransitions = new com.brineren.confluence.workflow.rest.model.State.StateTransitions(state);
    }

    public JsonWorkflowState() {

    }
}
