/*
 * Converts workflow State objects into a list of JsonState entries for a REST response, one entry
 * per state in input order.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.State;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.text.StringEscapeUtils;

@XmlRootElement(name = "states")
@XmlAccessorType(XmlAccessType.FIELD)
public class JsonStates {

    private List<JsonState> states = new ArrayList<JsonState>();

    public JsonStates() {
    }

    /**
     * Delegates each element to add, so the list order matches the input; an empty input gives an
     * empty list.
     */
    public JsonStates(List<? extends State> states) {
        this();
        for (State state : states) {
            add(state);
        }
    }

    public void add(State state) {
        JsonState jsonState = new JsonState();
        jsonState.setActivityId(state.getActivityId());
        jsonState.setAssignable(state.isAssignable());
        jsonState.setContentVersion(state.getContentVersion());
        // Only description and name are HTML-escaped, e.g. "<b>" becomes "&lt;b&gt;". The other
        // fields, including the performer, pass through raw.
        jsonState.setDescription(StringEscapeUtils.escapeHtml4(state.getDescription()));
        jsonState.setName(StringEscapeUtils.escapeHtml4(state.getName()));
        jsonState.setPublished(state.isPublished());
        jsonState.setTaskable(state.isTaskable());
        // The performer is stored under the user name field.
        jsonState.setUserName(state.getPerformer());

        states.add(jsonState);
    }

    public List<JsonState> getStates() {
        return states;
    }

}
