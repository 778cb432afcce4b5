package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.TasksReportParameters;

import java.util.List;

/**
 * Options of the workflow tasks report: the common ones and the assignee whose tasks are listed (a user key).
 */
public class WorkflowTasksReportOptions extends CommonWorkflowReportOptions {

    public WorkflowTasksReportOptions(List<ReportParameter> parameters) {
        super(parameters);
    }

    public String getAssignee() {
        return getStringValueFrom(paramValues.get(TasksReportParameters.ASSIGNEE.getKey()));
    }
}
