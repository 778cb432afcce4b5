package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import org.apache.commons.lang3.StringUtils;

/**
 * The assignee parameter names a user ({@code @me} for the current one); it becomes the user's key, as the workflow
 * CQL fields hold user keys. A name that is no user stays as given.
 */
public class UsernameParameterMapper implements ParameterMapper {

    private final UserAccessor userAccessor;

    public UsernameParameterMapper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public void map(ReportParameter parameter) {
        if (!ApprovalsReportParameters.ASSIGNEE.getKey().equals(parameter.getKey()) || !(parameter.getValue() instanceof StringReportParameterValue)) {
            return;
        }
        StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
        String name = value.getValue();
        if (StringUtils.isBlank(name)) {
            return;
        }
        ConfluenceUser user = "@me".equalsIgnoreCase(name) ? AuthenticatedUserThreadLocal.get() : userAccessor.getUserByName(name);
        if (user != null) {
            parameter.setValue(new StringReportParameterValue(user.getKey().getStringValue(), value.getDefaultValue()));
        }
    }
}
