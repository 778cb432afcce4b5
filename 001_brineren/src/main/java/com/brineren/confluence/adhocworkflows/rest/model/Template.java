package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A workflow template a page can take. The id is the hash code of the name, which is what a
 * request to add the template to a page sends back as its workflow id.
 */
@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.FIELD)
public class Template {

    private long id;

    private String name;

    private String description;

    private String htmlDescription;

    private List<String> states;

    public Template() {
    }

    public Template(String name, String description, String htmlDescription, List<Workflow.State> workflowStates) {
        this.id = name.hashCode();
        this.name = name;
        this.description = description;
        this.htmlDescription = htmlDescription;
        this.states = new ArrayList<>(workflowStates.size());
        for (Workflow.State state : workflowStates) {
            states.add(state.getName());
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public List<String> getStates() {
        return states;
    }
}
