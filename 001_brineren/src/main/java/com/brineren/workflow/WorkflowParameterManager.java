package com.brineren.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;
import java.util.Map;

/**
 * Workflow parameters of pages and spaces.
 */
public interface WorkflowParameterManager
{
    /**
     * @return The page's parameters that must be set before moving to the given state
     */
    List<PageWorkflowParameter> getParametersForTransition(AbstractPage page, Workflow.State stateType);

    /**
     * @return Whether the page's parameters allow moving to the given state
     */
    boolean isTransitionAllowed(AbstractPage page, Workflow.State stateType);

    /**
     * @return The parameters needed for each transition out of the given state, by state name
     */
    Map<String, List<PageWorkflowParameter>> getParametersForAnyTransition(AbstractPage page, Workflow.State stateType, boolean deflate);

    /**
     * @return The parameters of the workflows of the space
     */
    List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey);
}
