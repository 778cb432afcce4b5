package com.brineren.confluence.workflow.rest.model;

import com.brineren.confluence.adhoctasks.rest.model.Task;
import com.brineren.confluence.adhocworkflows.rest.model.UsersQuerySearchResults;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The workflow status of a page, as /content/{id}/status returns it. state is always expanded;
 * states, approvals, actions and tasks stay null unless their expander is asked for.
 */
@XmlRootElement(name = "contentWorkflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentWorkflowResponse {
    public String workflowName;
    public List<Message> messages;
    public State state;
    public List<State> states;
    public List<ContentApproval> approvals;
    public WorkflowAction actions;
    public List<Task> tasks;
    public boolean displayProgressTracker;
    public boolean displaySuppressReadConfirmation;
    public UsersQuerySearchResults contributors;
    public List<String> roles;
}
