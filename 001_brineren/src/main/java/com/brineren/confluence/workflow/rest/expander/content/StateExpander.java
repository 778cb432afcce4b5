/*
 * Fills the response's state from two sources: the page status in the request's workflow action,
 * and the state definition found by name in the page's workflows through the accessor. The page
 * status always supplies the name and the final flag, and its description and colour win over the
 * workflow's when they are not blank. Transitions and selectable states come only from the
 * definition, so they are added only when the named state is found.
 */
package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.confluence.workflow.rest.model.State;
import com.brineren.workflow.model.PageStatus;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "state": the state the page status shows, with the description and colour the page has in it,
 * the transitions of the state and, in the draft view, the states the current user may select now.
 * A state that is no longer in the workflow keeps only what the page status knows of it. Nothing is
 * set for a workflow without states.
 */
public class StateExpander implements AbstractExpandersHandler.Expander<ContentWorkflowRequest, ContentWorkflowResponse>
{
    private static final Logger log = LoggerFactory.getLogger(StateExpander.class);

    private final WorkflowAccessor workflowAccessor;
    private final StateSelectionManager stateSelectionManager;

    public StateExpander(WorkflowAccessor workflowAccessor, StateSelectionManager stateSelectionManager)
    {
        this.workflowAccessor = workflowAccessor;
        this.stateSelectionManager = stateSelectionManager;
    }

    @Override
    public String getId()
    {
        return "state";
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request)
    {
        PageStatus pageStatus = request.getWorkflowAction().getPageStatus();
        // Without a state name there is nothing to look up or show, so response.state is left as
        // it was.
        if (pageStatus.getStateName() == null)
        {
            return;
        }
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(request.getPage());
        // If the page has no workflows, or no state of that name, state is null and the rest of
        // the method treats it like a state removed from the workflow.
        com.brineren.confluence.states.model.State state = pageWorkflows != null ? pageWorkflows.getState(pageStatus.getStateName()) : null;

        // A found state supplies the defaults from its definition; otherwise an empty State is
        // filled only from the page status.
        State restState = state != null ? new State(state) : new State();
        restState.name = pageStatus.getStateName();
        // defaultIfBlank keeps the definition's value when the page status gives null, "" or only
        // whitespace. For example, a status description of " " leaves the workflow's description
        // in place.
        restState.description = StringUtils.defaultIfBlank(pageStatus.getStateDescription(), restState.description);
        restState.colour = StringUtils.defaultIfBlank(pageStatus.getStateColour(), restState.colour);
        restState.finalState = pageStatus.isFinalState();
        if (state != null)
        {
            restState.transitions = new State.StateTransitions(state);
            // In the published view, selectableStates is not assigned here; only the draft view
            // gets the list.
            if (!pageStatus.isPublishedView())
            {
                restState.selectableStates = new ArrayList<>();
                // On a WorkflowException the list keeps whatever names were added before the
                // failure, possibly none. The state is still returned, and only the exception
                // message is logged.
                try
                {
                    for (com.brineren.confluence.states.model.State selectable : stateSelectionManager.getSelectableStates(pageWorkflows))
                    {
                        restState.selectableStates.add(selectable.getName());
                    }
                }
                catch (WorkflowException e)
                {
                    log.warn("Cannot work out the selectable states of " + request.getPage() + ": " + e.getMessage());
                }
            }
        }
        response.state = restState;
    }
}
