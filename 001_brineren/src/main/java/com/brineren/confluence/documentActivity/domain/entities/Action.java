/*
 * Bundles an activity's type, actors and details for XML binding through property accessors, with
 * Lombok supplying getters, setters, equality and the empty and all-field constructors.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Action {

    private ActionType actionType;
    private List<Actor> actors;
    private ActionDetails actionDetails;

    public Action(ActionType type, Actor actor, ActionDetails details) {
        this.actionType = type;
        this.actionDetails = details;
        setActor(actor);
    }

    /**
     * Replaces the whole actor list with a new one-element list; a null actor leaves actors null
     * rather than empty.
     */
    public void setActor(Actor actor) {
        if(actor == null) this.actors = null;
        else {
            this.actors = new ArrayList<>();
            this.actors.add(actor);
        }
    }
}
