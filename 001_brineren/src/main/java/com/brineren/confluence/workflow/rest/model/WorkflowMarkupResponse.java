package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A workflow parsed from markup, in REST form: its name, description and states with their
 * transitions, in markup order.
 */
@XmlRootElement(name = "workflowMarkup")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowMarkupResponse {
    public String name;
    public String description;
    public List<State> states;
}
