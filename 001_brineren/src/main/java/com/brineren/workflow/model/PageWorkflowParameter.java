package com.brineren.workflow.model;

/**
 * Adds an identifier and a default flag to WorkflowParameter.
 */
public interface PageWorkflowParameter
    extends WorkflowParameter
{
    /**
     * @return Parameter unique identifier
     */
    String getId();

    /**
     * Is this a default parameter?
     */
    boolean isDefault();
}
