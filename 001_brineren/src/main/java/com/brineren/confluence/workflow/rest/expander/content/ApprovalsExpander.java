package com.brineren.confluence.workflow.rest.expander.content;

import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.model.ContentApproval;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowRequest;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

import java.util.ArrayList;

/**
 * "approvals": the approvals of the page's current state as the workflow action lists them, each
 * with its outcome and its approvers' decisions and comments. An action without approvals gives an
 * empty list.
 */
public class ApprovalsExpander implements AbstractExpandersHandler.Expander<ContentWorkflowRequest, ContentWorkflowResponse>
{
    @Override
    public String getId()
    {
        return "approvals";
    }

    @Override
    public void expand(ContentWorkflowResponse response, ContentWorkflowRequest request)
    {
        response.approvals = new ArrayList<>();
        if (request.getWorkflowAction().getApprovals() == null)
        {
            return;
        }
        for (Approval approval : request.getWorkflowAction().getApprovals())
        {
            response.approvals.add(new ContentApproval(approval));
        }
    }
}
