/*
 * Copies the name and description of a com.brineren.confluence.workflow.Workflow into a value
 * serialized under the root "workflow", reading its private fields directly.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.Workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The name and description of a workflow, for lists of workflows.
 */
@XmlRootElement(name = "workflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowDetails {

    private String name;

    private String description;

    /**
     * JAXB needs this no-argument constructor; both fields stay null.
     */
    public WorkflowDetails() {
    }

    public WorkflowDetails(Workflow workflow) {
        this.name = workflow.getName();
        this.description = workflow.getDescription();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
