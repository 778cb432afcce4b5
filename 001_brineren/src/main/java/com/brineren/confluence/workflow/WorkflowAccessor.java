package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.model.Approval;

import java.util.List;

public interface WorkflowAccessor {

    /**
     * Returns true in case the given content has any workflow or approvals
     * @param content The content to check
     */
    boolean hasWorkflowsOrApprovals(ContentEntityObject content);

    /**
     * Returns true in case the given content has any workflow or approvals
     * @param content The content to check
     * @param ignoreApprovals Ignore Approvals
     */
    boolean hasWorkflowsOrApprovals(ContentEntityObject content, boolean ignoreApprovals);

    /**
     * Returns true in case the workflow for the given page defines a hidden state
     */
    boolean hasHiddenStatesPageWorkflow(ContentEntityObject content);

    /**
     * Workflow here is this package's type, not the public model's Workflow.
     */
    List<Workflow> getAllWorkflowsForSpace(String spaceKey);

    List<Workflow> getActiveSpaceWorkflows(String spaceKey, List<Label> labels);

    /**
     * Both getWorkflows overloads declare WorkflowException, while getPageWorkflows declares no
     * checked exception.
     */
    PageWorkflows getWorkflows(AbstractPage page, ConfluenceEvent event) throws WorkflowException;

    PageWorkflows getWorkflows(AbstractPage pageObj) throws WorkflowException;

    PageWorkflows getPageWorkflows(AbstractPage pageObj);

    List<Approval> getAllApprovalsForSpace(String spaceKey);

    boolean hasWorkflows(Space space);

}
