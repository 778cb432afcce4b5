/*
 * Answers whether any workflow in a list requires final approval by checking each workflow's
 * states container; a single workflow is wrapped in a singleton list.
 */
package com.brineren.confluence.workflow;

import com.brineren.confluence.states.model.StatesContainer;

import java.util.Collections;
import java.util.List;

public class WorkflowStatus {
    List<Workflow> workflows;

    public WorkflowStatus(Workflow workflow) {
        this.workflows = Collections.singletonList(workflow);
    }

    public WorkflowStatus(List<Workflow> workflows) {
        this.workflows = workflows;
    }

    /**
     * Returns true at the first match. Workflows without a states container are skipped, and an
     * empty list gives false.
     */
    public boolean isRequiresFinalApproval() {
        for (Workflow workflow : workflows) {
            StatesContainer statesContainer = workflow.getStatesContainer();
            if (statesContainer != null && statesContainer.isRequiresFinalApproval()) {
                return true;
            }
        }
        return false;
    }
}
