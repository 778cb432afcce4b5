/*
 * Fills the approver lists of a document report from the users content properties. The key is
 * matched to a users property, and that property resolves its JSON of user keys to users. Keys
 * that match no users property leave the report unchanged.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.documentReport.UsersContentPropertiesKeys;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

/**
 * The approver properties (pending, finished, last final version): their user keys become users.
 */
public class UsersMapper implements DocumentReportJsonPropertyMapper {

    private final UserAccessor userAccessor;

    public UsersMapper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public void map(String key, String json, WorkflowsReportData data) {
        UsersContentPropertiesKeys.fromString(key).ifPresent(users -> {
            switch (users) {
                case COMALA_WORKFLOWS_PENDING_APPROVERS:
                    data.setPendingApprovers(users.getUserData(json, userAccessor));
                    break;
                case COMALA_WORKFLOWS_FINISHED_APPROVERS:
                    data.setFinishedApprovers(users.getUserData(json, userAccessor));
                    break;
                // Every users property other than pending and finished approvers lands here, so
                // any further property would be stored as last-final-version approvers.
                default:
                    data.setLastFinalVersionApprovers(users.getUserData(json, userAccessor));
            }
        });
    }
}
