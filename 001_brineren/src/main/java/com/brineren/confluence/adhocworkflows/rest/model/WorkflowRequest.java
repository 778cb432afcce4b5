/*
 * Request body naming a workflow by numeric id together with a string of state names. It offers a
 * no-argument constructor for deserialisation and a two-argument one for building the request
 * directly.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * With no accessor type set, JAXB uses its default public-member binding, so the getter/setter
 * pairs rather than these package-private fields define the XML.
 */
@XmlRootElement(name = "workflowRequest")
public class WorkflowRequest {

    long workflowId;
    /**
     * The names arrive in a single string, and nothing in this class splits it.
     */
    String stateNames;

    /**
     * Needed for REST/JSON marshalling.
     */
    public WorkflowRequest() {
    }

    public WorkflowRequest(long workflowId, String stateNames) {
        this.workflowId = workflowId;
        this.stateNames = stateNames;
    }

    public long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(long workflowId) {
        this.workflowId = workflowId;
    }

    public String getStateNames() {
        return stateNames;
    }

    public void setStateNames(String stateNames) {
        this.stateNames = stateNames;
    }

}
