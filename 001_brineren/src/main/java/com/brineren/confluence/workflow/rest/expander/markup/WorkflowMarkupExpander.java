/*
 * Fills a markup response from the workflow already parsed into the request. The name and
 * description are copied directly, and each state of the workflow's container becomes one REST
 * state paired with its transitions.
 */
package com.brineren.confluence.workflow.rest.expander.markup;

import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.model.State;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupRequest;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;

import java.util.ArrayList;

/**
 * "workflow": the name, description and states (with their transitions, in markup order) of the
 * parsed workflow.
 */
public class WorkflowMarkupExpander implements AbstractExpandersHandler.Expander<WorkflowMarkupRequest, WorkflowMarkupResponse>
{
    @Override
    public String getId()
    {
        return "workflow";
    }

    @Override
    public void expand(WorkflowMarkupResponse response, WorkflowMarkupRequest request)
    {
        Workflow workflow = request.getWorkflow();
        response.name = workflow.getName();
        response.description = workflow.getDescription();
        // The list is set before the container check, so a workflow without states gives an empty
        // list rather than an unset field.
        response.states = new ArrayList<>();
        StatesContainer statesContainer = workflow.getStatesContainer();
        if (statesContainer == null)
        {
            return;
        }
        // Each state is paired with its own transitions, in the container's order.
        for (com.brineren.confluence.states.model.State state : statesContainer.getStates())
        {
            State restState = new State(state);
            restState.transitions = new State.StateTransitions(state);
            response.states.add(restState);
        }
    }
}
