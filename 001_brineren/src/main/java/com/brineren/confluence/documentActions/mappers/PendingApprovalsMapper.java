/*
 * Called with one content property of a search hit at a time. It acts only on the
 * pending-approvals property and only when there is a user. The property's JSON supplies candidate
 * approval names. For each name, the approval accessor returns the latest check in the current
 * state, and an action is added only when the user is among that check's pending approvers. The
 * state service supplies the state name and due date, and the check's assignment history supplies
 * who assigned the user and when.
 */
package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's pending approvals of a content: of the approvals its pending-approvals property names, those of the
 * current state whose check still waits for the user's decision. The due date is the state's expiry.
 */
public class PendingApprovalsMapper implements DocumentActionsMapper {

    private static final Logger log = LoggerFactory.getLogger(PendingApprovalsMapper.class);

    private final ObjectMapper jsonMapper;
    private final ApprovalAccessor approvalAccessor;
    private final PageManager pageManager;
    private final StateService stateService;
    private final UserAccessor userAccessor;

    public PendingApprovalsMapper(ObjectMapper jsonMapper, ApprovalAccessor approvalAccessor, PageManager pageManager,
                                  StateService stateService, UserAccessor userAccessor) {
        this.jsonMapper = jsonMapper;
        this.approvalAccessor = approvalAccessor;
        this.pageManager = pageManager;
        this.stateService = stateService;
        this.userAccessor = userAccessor;
    }

    @Override
    public void map(ActionsSearchResult result, ConfluenceUser user, Content content, Map.Entry<String, JsonContentProperty> property) {
        // Any other property key, or a missing user, leaves the result untouched.
        if (user == null || !JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY.equals(property.getKey())) {
            return;
        }
        // The search hit carries only the id, but the state service and the approval accessor need
        // the page object. A null here, for example for a removed content, ends the mapping.
        AbstractPage page = pageManager.getAbstractPage(content.getId().asLong());
        if (page == null) {
            return;
        }
        JsonNode names;
        try {
            // path never returns null. A missing approvalNameList gives a missing node, and the
            // loop below then runs zero times.
            names = jsonMapper.readTree(property.getValue().getValue().getValue()).path("approvalNameList");
        } catch (IOException e) {
            log.warn("unreadable pending approvals of " + page + ": " + e.getMessage());
            return;
        }
        // Read once and shared by all approvals of this content.
        State state = stateService.getCurrentState(page);
        for (JsonNode name : names) {
            ApprovalCheck check = approvalAccessor.getLatestApprovalCheckInCurrentState(page, name.asText());
            // Skips names with no check in the current state, and checks where the user is not a
            // pending approver. Names are compared ignoring case, so "Alice" matches "alice".
            if (check == null || Arrays.stream(check.getPendingApprovers()).noneMatch(user.getName()::equalsIgnoreCase)) {
                continue;
            }
            ActionsSearchResult.Action action = new ActionsSearchResult.Action();
            action.setType(ActionTypes.APPROVAL);
            action.setName(check.getName());
            if (state != null) {
                action.setState(state.getName());
                // Epoch milliseconds of the state's expiry, or null when the state has none. With
                // no current state, both the state name and the due date stay unset.
                action.setDueDate(state.getExpirationDate() == null ? null : state.getExpirationDate().getTime());
            }
            // If the user was assigned more than once, the last matching entry in the history sets
            // the assigner and the date.
            for (ApprovalCheck.AssigneeHistory assignment : check.getAssignments()) {
                if (assignment.isUserAssigned(user.getName())) {
                    action.setAssignedBy(displayName(assignment.getPerformer()));
                    // A missing assignment date is sent as 0.
                    action.setAssignmentDate(assignment.getDate() == null ? 0 : assignment.getDate().getTime());
                }
            }
            // Set only when at least one approval matched, so a content with nothing pending for
            // the user is not attached.
            result.setContent(page);
            result.getActions().add(action);
        }
    }

    /**
     * Falls back to the raw user name when the name is null or no such user exists.
     */
    private String displayName(String userName) {
        ConfluenceUser user = userName == null ? null : userAccessor.getUserByName(userName);
        return user == null ? userName : user.getFullName();
    }
}
