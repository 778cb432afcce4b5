package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

/**
 * "actions": what the current user may do on the page's workflow, as the workflow action holds it
 * (the approvals with their approve, reject and assign actions, the states, the transition
 * parameters, ...).
 */
public class ActionsExpander implements AbstractExpandersHandler.Expander<ContentWorkflowRequest, ContentWorkflowResponse>
{
    @Override
    public String getId()
    {
        return "actions";
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request)
    {
        response.actions = request.getWorkflowAction();
    }
}
