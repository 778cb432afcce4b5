/*
 * Rebuilds the full list of approval activities for one approval check without any event, by
 * calling the buildActivity methods of the four event mappers directly. Approval and rejection
 * entries use content built for the check's version. Assignment history uses content built for the
 * page state's version. The mappers are created once in the constructor and share a single
 * ActorUtils.
 */
package com.brineren.confluence.documentActivity.mapper.approval;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalsMapper extends ContentMapper {

    private static final Logger log = LoggerFactory.getLogger(ApprovalsMapper.class);
    private final ApprovalApprovedMapper approvalApprovedMapper;
    private final ApprovalAssignedMapper approvalAssignedMapper;
    private final ApprovalRejectedMapper approvalRejectedMapper;
    private final ApprovalUnassignedMapper approvalUnassignedMapper;

    public ApprovalsMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        approvalApprovedMapper = new ApprovalApprovedMapper(actorUtils);
        approvalAssignedMapper = new ApprovalAssignedMapper(actorUtils);
        approvalRejectedMapper = new ApprovalRejectedMapper(actorUtils);
        approvalUnassignedMapper = new ApprovalUnassignedMapper(actorUtils);
    }

    /**
     * Result order is one per-user activity for each approver in array order, then one final
     * outcome, then one entry per assignment history item in history order. For example, three
     * approvers on an approved check give three partial entries and then a fully-approved entry
     * attributed to the third approver.
     */
    public List<Activity> buildApprovalActivities(PageState state, ApprovalCheck approvalCheck) throws Exception {
        List<Activity> activities = new ArrayList<>();
        AbstractPage content = buildContent(state.getPage(), approvalCheck.getVersion());

        // Arrays.asList throws on a null approvers array, so the check must supply at least an
        // empty array. An empty array skips both the per-user entries and the final outcome.
        List<Approver> approvers = Arrays.asList(approvalCheck.getApprovers());
        if (!approvers.isEmpty()) {

            for (Approver approver : approvers) {
                if (approver.isApproved()) {
                    // true marks a per-user entry, so no elapsed time or approver lists are added.
                    activities.add(approvalApprovedMapper.buildActivity(content, state, approvalCheck, approver, true));
                } else {
                    activities.add(approvalRejectedMapper.buildActivity(content, state, approvalCheck, approver, true));
                }
            }

            // The final outcome is attributed to the last approver
            if (approvalCheck.isApproved()) {
                // The final subtype follows the check's own approved flag, whatever the last
                // approver's individual flag is.
                activities.add(approvalApprovedMapper.buildActivity(content, state, approvalCheck, approvers.get(approvers.size() - 1), false));
            } else {
                activities.add(approvalRejectedMapper.buildActivity(content, state, approvalCheck, approvers.get(approvers.size() - 1), false));
            }
        }

        // Content is rebuilt at the state's version for the history entries below.
        content = buildContent(state.getPage(), state.getVersion());
        List<ApprovalCheck.AssigneeHistory> assignments = approvalCheck.getAssigneeHistory();

        if (assignments != null && !assignments.isEmpty()) {

            for (ApprovalCheck.AssigneeHistory assignment : assignments) {
                // Entries of any other type, and entries without an assignee, produce no activity.
                if (ApprovalCheck.AssigneeHistoryType.ASSIGNMENT.equals(assignment.getType())) {
                    if (assignment.getAssignee() != null) {
                        activities.add(approvalAssignedMapper.buildActivity(content, state, approvalCheck, assignment));
                    }
                } else if (ApprovalCheck.AssigneeHistoryType.UNASSIGNMENT.equals(assignment.getType())) {
                    if (assignment.getAssignee() != null) {
                        activities.add(approvalUnassignedMapper.buildActivity(content, approvalCheck, state, assignment));
                    }
                }
            }
        }

        return activities;
    }


}
