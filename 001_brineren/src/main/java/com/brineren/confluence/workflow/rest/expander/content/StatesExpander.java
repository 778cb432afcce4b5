/*
 * Builds the response's "states" list from the state container of the page's workflows, which the
 * accessor looks up for the request's page. Each workflow state becomes one REST state paired with
 * its transitions.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.confluence.workflow.rest.model.State;

import java.util.ArrayList;

/**
 * "states": every state of the page's workflow, in markup order, with its transitions; hideFromPath
 * marks those left out of the progress path. Nothing is set for a workflow without states.
 */
public class StatesExpander implements AbstractExpandersHandler.Expander<ContentWorkflowRequest, ContentWorkflowResponse>
{
    private final WorkflowAccessor workflowAccessor;

    public StatesExpander(WorkflowAccessor workflowAccessor)
    {
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public String getId()
    {
        return "states";
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request)
    {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(request.getPage());
        StatesContainer statesContainer = pageWorkflows != null ? pageWorkflows.getStatesContainer() : null;
        // When the page has no workflows or no container, response.states is left unset rather
        // than emptied. The markup "workflow" part behaves differently: it always sets a list.
        if (statesContainer == null)
        {
            return;
        }
        // A new list each call replaces any earlier value, so calling expand twice does not
        // duplicate entries.
        response.states = new ArrayList<>();
        for (com.brineren.confluence.states.model.State state : statesContainer.getStates())
        {
            State restState = new State(state);
            restState.transitions = new State.StateTransitions(state);
            response.states.add(restState);
        }
    }
}
