package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.model.ActionsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.List;

/**
 * Options of the workflow actions report: the common ones and the assignee whose actions are listed (a user key).
 */
public class WorkflowActionsReportOptions extends CommonWorkflowReportOptions {

    public WorkflowActionsReportOptions(List<ReportParameter> parameters) {
        super(parameters);
    }

    public String getAssignee() {
        return getStringValueFrom(paramValues.get(ActionsReportParameters.ASSIGNEE.getKey()));
    }
}
