/*
 * Describes a blueprint template and the workflows that may apply to it: keys, names, a label, the
 * chosen workflow name, each candidate workflow as WorkflowDetails and, optionally, the
 * blueprint's own workflow. The constructor converts the workflow list. blueprintWorkflow is
 * filled separately, from a Workflow through setWorkflowBlueprint or directly through
 * setBlueprintWorkflow.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.Workflow;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "blueprinttemplate")
@XmlAccessorType(XmlAccessType.FIELD)
public class BlueprintTemplateItem {

    String templateKey;
    String label;
    String workflowName;
    String blueprintName;
    String blueprintKey;
    /**
     * Stays null until one of the two setters supplies it.
     */
    WorkflowDetails blueprintWorkflow;

    List<WorkflowDetails> workflows;

    public BlueprintTemplateItem() {
    }

    public BlueprintTemplateItem(String templateKey, String blueprintKey, String blueprintName, String label, String workflowName, List<Workflow> workflows) {
        this.templateKey = templateKey;
        this.label = label;
        this.workflowName = workflowName;
        // workflows must be non-null; each Workflow is wrapped in a WorkflowDetails in the same
        // order, and an empty list gives an empty result.
        this.workflows = new ArrayList<>(workflows.size());
        for (Workflow workflow : workflows) {
            this.workflows.add(new WorkflowDetails(workflow));
        }
        this.blueprintName = blueprintName;
        this.blueprintKey = blueprintKey;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getLabel() {
        return label;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public List<WorkflowDetails> getWorkflows() {
        return workflows;
    }

    public String getBlueprintName() {
        return blueprintName;
    }

    public String getBlueprintKey() {
        return blueprintKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setBlueprintName(String blueprintName) {
        this.blueprintName = blueprintName;
    }

    public void setBlueprintKey(String blueprintKey) {
        this.blueprintKey = blueprintKey;
    }

    public WorkflowDetails getBlueprintWorkflow() {
        return blueprintWorkflow;
    }

    public void setBlueprintWorkflow(WorkflowDetails blueprintWorkflow) {
        this.blueprintWorkflow = blueprintWorkflow;
    }

    /**
     * Ignored by both Jackson generations so JSON binding does not treat this Workflow-typed
     * setter as a property. A null workflow leaves any existing value in place.
     */
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public void setWorkflowBlueprint(Workflow workflow) {
        if (workflow != null)
            this.blueprintWorkflow = new WorkflowDetails(workflow);
    }

    public void setWorkflows(List<WorkflowDetails> workflows) {
        this.workflows = workflows;
    }

}
