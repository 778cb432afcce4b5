/*
 * Reacts to global workflow template events by updating sample-workflow state held by
 * WorkflowContainerManager. Each handler casts the event's workflow to Workflow and checks by name
 * whether it is one of the manager's sample workflows. Only a match reaches the manager; other
 * workflows are ignored. Disable, enable and delete map straight to manager calls, while an edit
 * re-enables the sample unless the manager currently reports it as disabled.
 */
package com.brineren.confluence.workflowcontainer.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflowcontainer.SampleWorkflowStatusEnum;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.event.admin.WorkflowTemplateDeletedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateDisabledEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEditedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEnabledEvent;

import org.springframework.stereotype.Component;

@Component
public class GlobalWorkflowActionsListener extends WorkflowsListener {
    private WorkflowContainerManager workflowContainerManager;

    public GlobalWorkflowActionsListener(@ComponentImport EventPublisher eventPublisher, WorkflowContainerManager workflowContainerManager) {
        super(eventPublisher);
        this.workflowContainerManager = workflowContainerManager;
    }

    @EventListener
    public void globalWorkflowDisabledEvent(WorkflowTemplateDisabledEvent disabledEvent) {
        // The cast assumes the event carries a Workflow; any other type throws ClassCastException
        // before the sample check runs.
        Workflow workflow = (Workflow) disabledEvent.getWorkflow();

        if (isSampleWorkflow(workflow)) {
            workflowContainerManager.setSampleWorkflowDisabled(workflow);
        }
    }

    @EventListener
    public void globalWorkflowEnabledEvent(WorkflowTemplateEnabledEvent enabledEvent) {
        Workflow workflow = (Workflow) enabledEvent.getWorkflow();

        if (isSampleWorkflow(workflow)) {
            workflowContainerManager.setSampleWorkflowEnabled(workflow);
        }
    }

    @EventListener
    public void globalWorkflowRemovedEvent(WorkflowTemplateDeletedEvent deletedEvent) {
        Workflow workflow = (Workflow) deletedEvent.getWorkflow();
        if (isSampleWorkflow(workflow)) {
            workflowContainerManager.setSampleWorkflowRemoved(workflow);
        }
    }

    @EventListener
    public void globalWorkflowEditedEvent(WorkflowTemplateEditedEvent editedEvent) {
        Workflow workflow = (Workflow) editedEvent.getWorkflow();

        if (isSampleWorkflow(workflow)) {
            SampleWorkflowStatusEnum status = workflowContainerManager.getSampleWorkflowStatus(workflow);

            // An edited sample stays disabled if it was disabled; any other status, null included,
            // is set to enabled.
            if (status != SampleWorkflowStatusEnum.DISABLED) {
                workflowContainerManager.setSampleWorkflowEnabled(workflow);
            }
        }
    }

    /**
     * Matches by name only, so any workflow sharing a sample's name is treated as that sample.
     */
    private boolean isSampleWorkflow(Workflow workflow) {
        return workflowContainerManager.getSampleWorkflowNames().contains(workflow.getName());
    }
}
