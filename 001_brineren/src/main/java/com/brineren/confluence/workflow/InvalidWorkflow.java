/*
 * Stands in for a workflow definition that could not be used. It keeps only the raw markup, the
 * name and the error message, so the workflow can still be listed. Every other list or text getter
 * returns null, and isActive and isInvertLabels always return false, so callers must handle null
 * lists. The fields are package-private and mutable through setters.
 */
package com.brineren.confluence.workflow;

import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;

/**
 * Helper dummy workflow to store name, workflow definition and error message to be able to list invalid workflows
 */
public class InvalidWorkflow implements com.brineren.workflow.model.Workflow {

	String workflowMarkup;
	String name;
	String errorMessage;

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	@SuppressWarnings("WeakerAccess")
	public InvalidWorkflow() {
		// nothing to do here
	}

	public InvalidWorkflow(String workflowMarkup, String name, String errorMessage) {
		this.workflowMarkup = workflowMarkup;
		this.name = name;
		this.errorMessage = errorMessage;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getWorkflowMarkup() {
		return workflowMarkup;
	}

	@Override
	public List<String> getStateNames() {
		return null;
	}

	@Override
	public List<com.brineren.workflow.model.Workflow.State> getWorkflowStates() {
		return null;
	}

	@Override
	@Deprecated
	public String getLabelName() {
		return null;
	}

	@Override // an invalid workflow is never active
	public boolean isActive() {
		return false;
	}

	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * Hex of the name's hash code: "ab" hashes to 3105, giving "c21"; negative hashes give eight
	 * hex digits, and a null name throws NullPointerException.
	 */
	public String getWorkflowHash() {
		return Integer.toHexString(name.hashCode());
	}

	public void setWorkflowMarkup(String workflowMarkup) {
		this.workflowMarkup = workflowMarkup;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

    @Override
    public List<String> getLabelNames() {
        return null;
    }

    @Override
    public boolean isInvertLabels() {
        return false;
    }

	@Override
	public List<WorkflowParameter> getWorkflowParameters() {
		return null;
	}

}
