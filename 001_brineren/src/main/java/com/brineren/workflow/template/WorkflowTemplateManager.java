package com.brineren.workflow.template;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;

import java.util.List;

/**
 * Workflow templates of a space, or of the whole site where the space is null.
 */
public interface WorkflowTemplateManager
{
    /**
     * @return The global templates available to spaces
     */
    List<Workflow> getWorkflowTemplates();

    /**
     * @return The templates of the space; the global ones for a null space
     */
    List<Workflow> getWorkflowTemplates(Space space);

    void addWorkflowTemplate(Space space, String workflowMarkup) throws WorkflowException;

    void removeWorkflowTemplate(Space space, String workflowName);

    void activateGlobalTemplate(String workflowName) throws WorkflowException;

    void deactivateGlobalTemplate(String workflowName) throws WorkflowException;

    void copyGlobalTemplate(String workflowName);
}
