/*
 * Builds the workflow list of one space for the support console report. It asks the workflow
 * service for the workflows stored under the space key and copies each one's markup, active flag
 * and name into a WorkflowsDataList.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.WorkflowsDataList;
import com.brineren.workflow.model.Workflow;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("workflowsDataPopulator")
public class ActiveWorkflowsDataPopulator implements SupportConsoleReportDataPopulator<WorkflowsDataList, Space> {
    private final WorkflowService workflowService;

    public ActiveWorkflowsDataPopulator(final WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    @Override
    public WorkflowsDataList populateForTarget(final Space space) {
        final List<Workflow> workflows = workflowService.getWorkflows(space.getKey());
        // Entries keep the order in which the service returns them, and inactive workflows are
        // kept with their flag recorded rather than filtered out.
        final List<WorkflowsDataList.WorkflowsData> workflowsData = workflows.stream().map(workflow -> new WorkflowsDataList.WorkflowsData(workflow.getWorkflowMarkup(), workflow.isActive(), workflow.getName())).collect(Collectors.toList());

        return new WorkflowsDataList(workflowsData);
    }
}
