package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportFilterWorkflow;

import java.util.List;

/**
 * What a report offers to filter by: the states of its space and its space's active workflows (both empty when the
 * report covers more than one space).
 */
public class WorkflowReportFilters {

    private final List<String> stateNames;
    private final List<RestSpaceReportFilterWorkflow> spaceWorkflows;

    public WorkflowReportFilters(List<String> stateNames, List<RestSpaceReportFilterWorkflow> spaceWorkflows) {
        this.stateNames = stateNames;
        this.spaceWorkflows = spaceWorkflows;
    }

    public List<String> getStateNames() {
        return stateNames;
    }

    public List<RestSpaceReportFilterWorkflow> getSpaceWorkflows() {
        return spaceWorkflows;
    }
}
