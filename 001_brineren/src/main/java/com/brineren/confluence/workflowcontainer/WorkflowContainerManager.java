/*
 * Interface for managing workflows: system workflows, space workflow templates, production
 * workflows, remote workflow repositories and sample workflows. Templates and production workflows
 * each have their own get, save, copy, promote, back-up and remove operations, all taking a space
 * key. Only getSystemWorkflow, loadSystemWorkflow, renderWorkflow, getWorkflowTemplate,
 * restoreWorkflowBackup, getProductionWorkflow and getCachedProductionWorkflows declare
 * WorkflowException. Sample workflow status is reported as a SampleWorkflowStatusEnum.
 */
package com.brineren.confluence.workflowcontainer;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.InvalidWorkflow;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public interface WorkflowContainerManager {

    /**
     * Returns a String, whereas getSystemWorkflow returns a parsed Workflow for the same name.
     */
    public String loadSystemWorkflow( String name )throws WorkflowException;

    public Workflow getSystemWorkflow(String name) throws WorkflowException;

    /**
     * Takes raw markup instead of a stored name, and reports unusable markup as WorkflowException.
     */
    public Workflow renderWorkflow(String markup)throws WorkflowException;

    public List<Workflow> getWorkflowTemplates(Space space);

    /**
     * Returns InvalidWorkflow entries, a separate type from the Workflow list that
     * getWorkflowTemplates returns.
     */
    public List<InvalidWorkflow> getInvalidWorkflowTemplates(Space space);

    public List<Workflow> getAvailableWorkflowTemplates(Space space);

    public RemoteWorkflowsRepository getRemoteWorkflows(boolean refresh);

    /**
     * The REST variant also takes a category id and a space key, and returns
     * RestRemoteWorkflowsRepository instead of RemoteWorkflowsRepository.
     */
    public RestRemoteWorkflowsRepository getRestRemoteWorkflows(boolean refresh,String categoryId,String spaceKey);

    public Workflow getWorkflowTemplate(String spaceKey, String templateName) throws WorkflowException;

    /**
     * Declares no checked exception, unlike getWorkflowTemplate, and takes an overwrite flag and a
     * modifier comment besides the workflow.
     */
    public void saveWorkflowTemplate(String spaceKey, Workflow workflow, boolean overwrite, String modifierComment);

    public void createWorkflowTemplateBackup(String spaceKey, String newTemplateName, String oldTemplateName);
    
    public Workflow restoreWorkflowBackup(@Nullable String spaceKey, String fileName) throws WorkflowException;

    public void removeWorkflowTemplate(String spaceKey, String templateName);

    public void copyWorkflowTemplate(String spaceKey, Workflow workflow);

    public void promoteWorkflowTemplate(String spaceKey, Workflow workflow);

    public boolean isGlobalWorkflowTemplateActive(String spaceKey, String name);

    public void setGlobalWorkflowActive(String spaceKey, String workflowName, boolean active);

    public boolean isSampleWorkflow(String workflowName);

    public boolean isWorkflowTemplateExists(String spaceKey, String workflowTemplateName);

    public boolean isProductionWorkflowExists(String spaceKey, String workflowName);

    public Workflow getProductionWorkflow(String spaceKey, String workflowName) throws WorkflowException;

    public void promoteProductionWorkflow(String spaceKey, Workflow workflow);

    public void saveProductionWorkflow(String spaceKey, Workflow workflow, String newWorkFlowBody);

    public void createProductionWorkflowBackup(String spaceKey, String newName, String workflowName);

    public void removeProductionWorkflow(String spaceKey, String workflowName);

    public void setActiveProductionWorkflow(String spaceKey, Workflow workflow, boolean isActive);

    /**
     * Declares WorkflowException and selects workflows by both a page and a label.
     */
    public List<Workflow> getCachedProductionWorkflows(AbstractPage abstractPage, Label label) throws WorkflowException;

    /**
     * Overloaded for a page and for a whole space.
     */
    public boolean hasProductionWorkflows(AbstractPage abstractPage);

    public boolean hasProductionWorkflows(Space space);

    public List<Workflow> getAllProductionWorkflows(String spaceKey);

    /**
     * Takes no space or page, so the count is not scoped to either.
     */
    public int getCachedNumberOfProductionWorkflows();

    public void copyProductionWorkflow(String spaceKey, Workflow workflow);

    public String getDefaultApprovalWorkflowMarkup(String spaceKey);
    
    public void registerSampleWorkflowsIfRequired();
    
    public ArrayList<String> getSampleWorkflowNames();
    
    public void setSampleWorkflowEnabled(Workflow sampleWorkflow);
    
    public void setSampleWorkflowDisabled(Workflow sampleWorkflow);
    
    public void setSampleWorkflowRemoved(Workflow sampleWorkflow);
    
    /**
     * The return type is the three-valued enum declared in this package.
     */
    public SampleWorkflowStatusEnum getSampleWorkflowStatus(Workflow sampleWorkflow);
    
    public String getWorkflowMarkup(String workflowName);

}
