/*
 * Contract for managing workflow definitions: space workflows addressed by space key and name, and
 * global workflows addressed by name alone. It covers listing, activation, template visibility,
 * adding, updating, backup restore, copying between spaces and deletion.
 */
package com.brineren.confluence.workflow;

import java.util.List;

import javax.annotation.Nullable;

public interface WorkflowService {

    List<com.brineren.workflow.model.Workflow> getWorkflows(String spaceKey);

    com.brineren.workflow.model.Workflow getWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    String getGlobalWorkflowMarkup(String workflowName) throws WorkflowException;

    List<com.brineren.workflow.model.Workflow> getAvailableWorkflowsTemplates(String spaceKey);

    List<com.brineren.workflow.model.Workflow> getPageWorkflowTemplates(String spaceKey);

    void activateWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    void deactivateWorkflow(String spaceKey, String workflowName);

    void hideWorkflowTemplate(String spaceKey, String workflowName);

    void showWorkflowTemplate(String spaceKey, String workflowName);

    com.brineren.workflow.model.Workflow addSpaceWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    com.brineren.workflow.model.Workflow addGlobalWorkflow(String workflowName) throws WorkflowException;

    /**
     * The longer updateWorkflow overload adds allowChangeSpace and notifyStates. Both overloads
     * declare com.brineren.workflow.WorkflowException, not the WorkflowException of this package
     * that the other methods declare.
     */
    com.brineren.workflow.model.Workflow updateWorkflow(String spaceKey, String workflowName, String newName, String description, String start, String markup, boolean active, boolean allowChangeSpace, boolean notifyStates) throws com.brineren.workflow.WorkflowException;

    com.brineren.workflow.model.Workflow updateWorkflow(String spaceKey, String workflowName, String newName, String description, String start, String markup, boolean active) throws com.brineren.workflow.WorkflowException;

    /**
     * spaceKey here is the only parameter in this contract annotated as nullable.
     */
    com.brineren.workflow.model.Workflow restoreWorkflowBackup(@Nullable String spaceKey, String workflowName) throws WorkflowException;

    /**
     * Takes a workflow handle rather than a name; getNameFromHandle converts a handle to a name
     * within a space.
     */
    void copyWorkflowToSpace(String spaceKey, String existingSpaceWorkflowHandle, boolean overwriteSpaceWorkflowIfExists) throws WorkflowException;

    com.brineren.workflow.model.Workflow deleteWorkflow(String spaceKey, String workflowName);

    String getNameFromHandle(String spaceKey, String workflowHandle);

    List<com.brineren.workflow.model.Workflow> filterOnlyValidWorkflows(List<com.brineren.workflow.model.Workflow> workflows);
}
