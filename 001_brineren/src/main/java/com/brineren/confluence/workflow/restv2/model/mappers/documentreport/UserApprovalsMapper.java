/*
 * Turns a page's stored approvals JSON into the approvals of a document report. The property is
 * parsed as a tree, and each element becomes an approval with its name, status, condition flag,
 * pending approvers and completed decisions. Every user key goes through the user lookup, and keys
 * that come back without a user are dropped. Other property keys are ignored.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.documentReport.UsersContentPropertiesKeys;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The approvals property: each approval with its status, conditions, pending approvers and completed decisions, the
 * user keys turned into users (keys of no user are left out).
 */
public class UserApprovalsMapper implements DocumentReportJsonPropertyMapper {
    private static final Logger log = LoggerFactory.getLogger(UserApprovalsMapper.class);

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final UserAccessor userAccessor;

    public UserApprovalsMapper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public void map(String key, String json, WorkflowsReportData data) {
        if (!JsonContentPropertiesKeys.WORKFLOWS_APPROVALS_CONTENT_PROPERTY_KEY.equals(key)) {
            return;
        }
        // The list is set on the report even when parsing fails part way, so the report gets the
        // approvals read before the failure, or an empty list.
        List<WorkflowsReportData.Approval> approvals = new ArrayList<>();
        try {
            for (JsonNode node : objectMapper.readTree(json)) {
                WorkflowsReportData.Approval approval = new WorkflowsReportData.Approval();
                // A missing or JSON null field gives null here, and a missing hasCondition gives
                // false. A missing pendingApprovers or completed node iterates as empty, so an
                // approval with neither has empty lists.
                approval.name = node.path("name").asText(null);
                approval.status = node.path("status").asText(null);
                approval.hasCondition = node.path("hasCondition").asBoolean(false);
                for (JsonNode userKey : node.path("pendingApprovers").path("userKeyList")) {
                    UserContentPropertyModel user = user(userKey.asText());
                    if (user != null) {
                        approval.pendingApprovers.add(user);
                    }
                }
                for (JsonNode completion : node.path("completed")) {
                    // A decision whose user cannot be found is dropped whole, together with its
                    // outcome and date.
                    UserContentPropertyModel user = user(completion.path("userKey").asText());
                    if (user != null) {
                        WorkflowsReportData.Completed completed = new WorkflowsReportData.Completed();
                        completed.user = user;
                        completed.action = completion.path("outcome").asText(null);
                        completed.date = completion.path("date").asText(null);
                        approval.completed.add(completed);
                    }
                }
                approvals.add(approval);
            }
        } catch (Exception e) {
            log.warn("Cannot map the approvals {}", json, e);
        }
        data.setApprovals(approvals);
    }

    /**
     * Pending approvers and decisions alike resolve through the pending-approvers key's lookup.
     * Null means there is no user, and callers skip it.
     */
    private UserContentPropertyModel user(String userKey) {
        return UsersContentPropertiesKeys.COMALA_WORKFLOWS_PENDING_APPROVERS.getUserDataFromKey(userKey, userAccessor);
    }
}
