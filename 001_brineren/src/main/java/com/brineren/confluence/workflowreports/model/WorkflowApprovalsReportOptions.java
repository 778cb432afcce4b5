package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.List;

/**
 * Options of the workflow approvals report: the common ones, the columns shown (the default ones when not given), and
 * the assignee (a user key), approval name and approval status the approvals are filtered by.
 */
public class WorkflowApprovalsReportOptions extends CommonWorkflowReportOptions {

    public WorkflowApprovalsReportOptions(List<ReportParameter> parameters) {
        super(parameters);
    }

    public String getColumnsToShow() {
        Object value = paramValues.get(ApprovalsReportParameters.COLUMNS_TO_SHOW.getKey());
        return value instanceof StringReportParameterValue
                ? ((StringReportParameterValue) value).getValueOrDefault() : ApprovalsReportParameters.COLUMNS_TO_SHOW.getDefaultValue();
    }

    public String getAssignee() {
        return getStringValueFrom(paramValues.get(ApprovalsReportParameters.ASSIGNEE.getKey()));
    }

    public String getApprovalName() {
        return getStringValueFrom(paramValues.get(ApprovalsReportParameters.APPROVAL_NAME.getKey()));
    }

    public String getApprovalStatus() {
        return getStringValueFrom(paramValues.get(ApprovalsReportParameters.APPROVAL_STATUS.getKey()));
    }
}
