/*
 * Declares parameter operations that work on the plugin's internal page workflow structures,
 * combining ParameterResolver with the public WorkflowParameterManager. It covers registering and
 * unregistering parameters under a space key, reading supplier values for a page as an object or a
 * string, listing parameters for a PageWorkflows or a space, clearing a page's parameter value,
 * and checking transitions for a page and target state.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.PageWorkflowParameter;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;
import java.util.Map;

/**
 * internal versions that use objects from internal data structures
 */
public interface InternalWorkflowParameterManager extends ParameterResolver, WorkflowParameterManager {

    void registerWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter);

    void unRegisterWorkflowParameter(String spaceKey, WorkflowParameter workflowParameter);

    String getSpaceOrGlobalValue(String spaceKey, String name);

    void registerWorkflowParameters(String spaceKey, List<WorkflowParameter> workflowParameters);

    Object getSupplierValue(AbstractPage page, String supplierName);

    String getSupplierValueAsString(AbstractPage page, String supplierName);

    PageWorkflowParameters getPageWorkflowParameters(PageWorkflows pageWorkflows);

    /**
     * includeGlobal chooses whether the result goes beyond the space's own parameters.
     */
    List<WorkflowParameter> getSpaceWorkflowsParameters(String spaceKey, boolean includeGlobal);

    void cleanPageWorkflowParameterValue(AbstractPage page, WorkflowParameter parameter);

    boolean hasParametersForTransition(AbstractPage page);

    /**
     * The state type is written fully qualified because a simple Workflow name in this package
     * would resolve to this package's own Workflow type.
     */
    @Override
    List<PageWorkflowParameter> getParametersForTransition(AbstractPage page, com.brineren.workflow.model.Workflow.State stateType);

    @Override
    boolean isTransitionAllowed(AbstractPage page, com.brineren.workflow.model.Workflow.State stateType);

    @Override
    Map<String, List<PageWorkflowParameter>> getParametersForAnyTransition(AbstractPage page, com.brineren.workflow.model.Workflow.State stateType, boolean deflate);

    List<WorkflowParameter> getWorkflowParameters(PageWorkflows pageWorkflows);
}
