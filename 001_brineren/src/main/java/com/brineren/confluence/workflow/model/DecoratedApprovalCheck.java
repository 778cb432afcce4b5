package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.workflow.model.ApprovalAction;
import com.brineren.workflow.model.Assignment;
import com.brineren.workflow.model.AssignedApprover;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An approval of the page's current state as a user sees it: the approval definition together with
 * its latest check in that state (if any) and who may decide on it. Decisions count only while the
 * check is up to date (made on the page version and attachments the page has now); an out-of-date
 * check shows the approval as pending again, with its assignments still in place.
 * <p>
 * "Can" answers are for the user bound to the current thread.
 * </p>
 */
public class DecoratedApprovalCheck implements ApprovalAction {

    private static final Logger log = LoggerFactory.getLogger(DecoratedApprovalCheck.class);

    private final Approval approval;
    private final ApprovalCheck approvalCheck;
    private final ApprovalStatus status;
    private final boolean upToDate;
    private final int stateId;
    private final ValueStore valueStore;

    /**
     * @param approval      the approval as the state defines it
     * @param approvalCheck its latest check in the state, or null when none was made yet
     * @param status        who may decide on it (see {@link Approval#getStatus})
     * @param upToDate      whether the check applies to the page as it is now
     * @param stateId       the id of the page state the approval belongs to
     * @param valueStore    the page's value store, for the conditions on who may assign approvers;
     *                      may be null, then those conditions are read as written
     */
    public DecoratedApprovalCheck(Approval approval, ApprovalCheck approvalCheck, ApprovalStatus status, boolean upToDate, int stateId,
                                  ValueStore valueStore) {
        this.approval = approval;
        this.approvalCheck = approvalCheck;
        this.status = status;
        this.upToDate = upToDate && approvalCheck != null;
        this.stateId = stateId;
        this.valueStore = valueStore;
    }

    @Override
    public String getName() {
        return approval.getName();
    }

    /**
     * The approval as the state defines it.
     */
    public Approval getApproval() {
        return approval;
    }

    /**
     * The latest check of the approval in the state, or null.
     */
    public ApprovalCheck getApprovalCheck() {
        return approvalCheck;
    }

    public ApprovalStatus getStatus() {
        return status;
    }

    /**
     * Whether the check applies to the page as it is now; false without a check.
     */
    public boolean isUpToDate() {
        return upToDate;
    }

    public int getStateId() {
        return stateId;
    }

    @Override
    public boolean isApproved() {
        return upToDate && approvalCheck.isApproved();
    }

    @Override
    public boolean isRejected() {
        return upToDate && approvalCheck.isRejected();
    }

    /**
     * Neither approved nor rejected on the page as it is now.
     */
    public boolean isPending() {
        return !isApproved() && !isRejected();
    }

    /**
     * The latest decision of each user on the up-to-date check, in order.
     */
    private Map<String, Approver> getLatestDecisions() {
        return upToDate ? approvalCheck.getLatestDecisions() : new LinkedHashMap<>();
    }

    private Approver getDecision(String userName) {
        return getDecision(getLatestDecisions(), userName);
    }

    private static Approver getDecision(Map<String, Approver> decisions, String userName) {
        return userName == null ? null : decisions.get(userName.toLowerCase());
    }

    /**
     * The approvers whose latest decision on the up-to-date check was an approval (true) or a
     * rejection (false); empty when the check is out of date.
     */
    public List<Approver> getUpdatedFinishedApprovers(boolean approved) {
        return getLatestDecisions().values().stream()
                .filter(approver -> approver.isApproved() == approved)
                .collect(Collectors.toList());
    }

    @Override
    public List<com.brineren.workflow.model.Approval> getApprovals() {
        return upToDate ? approvalCheck.getApprovals() : new ArrayList<>();
    }

    @Override
    public List<com.brineren.workflow.model.Approval> getMostRecentApprovalsOnly() {
        return new ArrayList<>(getLatestDecisions().values());
    }

    @Override
    public List<AssignedApprover> getAssignments() {
        if (approvalCheck == null) {
            return new ArrayList<>();
        }
        return approvalCheck.getAssignments().stream()
                .map(DecoratedAssignment::new)
                .collect(Collectors.toList());
    }

    @Override
    public List<AssignedApprover> getPendingAssignments() {
        return getAssignments(false);
    }

    @Override
    public List<AssignedApprover> getCompletedAssignments() {
        return getAssignments(true);
    }

    private List<AssignedApprover> getAssignments(boolean decided) {
        Map<String, Approver> decisions = getLatestDecisions();
        return getAssignments().stream()
                .filter(assignment -> (getDecision(decisions, assignment.getAssignee()) != null) == decided)
                .collect(Collectors.toList());
    }

    /**
     * Who assigned the given approver (by user name or full name), or null when the approver is
     * not assigned.
     */
    @Override
    public String getAssignerUserName(String displayUserName) {
        if (approvalCheck == null || displayUserName == null) {
            return null;
        }
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        for (ApprovalCheck.AssigneeHistory assignment : approvalCheck.getAssignments()) {
            if (displayUserName.equalsIgnoreCase(assignment.getAssignee())) {
                return assignment.getPerformer();
            }
            ConfluenceUser user = userAccessor == null ? null : userAccessor.getUserByName(assignment.getAssignee());
            if (user != null && displayUserName.equals(user.getFullName())) {
                return assignment.getPerformer();
            }
        }
        return null;
    }

    /**
     * Tells how many approvers must be assigned when the approval needs more than one.
     */
    @Override
    public String getHint() {
        int minimum = getMinimumApprovers();
        return minimum > 1 ? "Assign at least " + minimum + " approvers" : null;
    }

    @Override
    public String getFilterUsers() {
        return status == null ? null : status.getPossibleUserNames();
    }

    @Override
    public String getFilterGroups() {
        return status == null ? null : status.getPossibleGroupNames();
    }

    @Override
    public String getFilterExcludedUsers() {
        return status == null ? null : status.getExcludedUserNames();
    }

    @Override
    public int getMinimumApprovers() {
        return Math.max(1, approval.getMinimum());
    }

    @Override
    public String getApproveLabel() {
        return approval.getApproveLabel();
    }

    @Override
    public String getRejectLabel() {
        return approval.getRejectLabel();
    }

    /**
     * True when an approver is assigned under a role.
     */
    @Override
    public boolean isRolesEnabled() {
        return approvalCheck != null && approvalCheck.getAssignments().stream()
                .anyMatch(assignment -> StringUtils.isNotBlank(assignment.getRolename()));
    }

    /**
     * The credentials the approval asks for: none, the password, or user name and password
     * ("user+password").
     */
    @Override
    public SignatureType getSignatureType() {
        String credentials = approval.getCredentials();
        if (StringUtils.isBlank(credentials) || "false".equalsIgnoreCase(credentials.trim())) {
            return SignatureType.NONE;
        }
        return credentials.toLowerCase().contains("user") ? SignatureType.USERID_AND_PASSWORD : SignatureType.PASSWORD;
    }

    /**
     * Whether the current user may assign approvers: anyone, unless the approval names who may
     * (allowedassignusers / allowedassigngroups), then only the users it names or members of the
     * groups it names.
     */
    public boolean canAssign() {
        if (!approval.isAssignable() || AuthenticatedUserThreadLocal.get() == null) {
            return false;
        }
        Condition users = approval.getAllowedAssignerUserCondition();
        Condition groups = approval.getAllowedAssignerGroupCondition();
        if (users == null && groups == null) {
            return true;
        }
        try {
            return (users != null && users.evaluate(valueStore)) || (groups != null && groups.evaluate(valueStore));
        } catch (WorkflowException e) {
            log.warn("could not work out who may assign approvers of " + getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * What may be offered when assigning approvers: for an approval that is not assignable, its
     * preassigned approvers (fixed) or null; otherwise the possible approvers, fixed when the
     * current user may not assign (see {@link #canAssign()}).
     */
    @Override
    public Selector getSelector() {
        if (!approval.isAssignable()) {
            return approval.getSelector();
        }
        return new Selector() {
            @Override
            public List<ConfluenceUser> getUsers() {
                return status == null ? new ArrayList<>() : new ArrayList<>(status.getPossibleUserApprovers());
            }

            @Override
            public List<Group> getGroups() {
                return status == null ? new ArrayList<>() : new ArrayList<>(status.getPossibleGroupApprovers());
            }

            @Override
            public int getMinAssignees() {
                return getMinimumApprovers();
            }

            /**
             * 0: no upper limit.
             */
            @Override
            public int getMaxAssignees() {
                return 0;
            }

            @Override
            public boolean isFixed() {
                return !canAssign();
            }

            @Override
            public boolean isOneApproverOnly() {
                return false;
            }
        };
    }

    private boolean mayDecide(ConfluenceUser user) {
        if (user == null || !isPending()) {
            return false;
        }
        if (status != null) {
            return status.canDecide(user);
        }
        return approvalCheck == null || approvalCheck.getRequiredApprovers().length == 0
                || approvalCheck.isRequiredApprover(user.getName());
    }

    /**
     * Whether the current user may approve now: the approval is pending, the user may decide on it
     * and has not approved it already.
     */
    @Override
    public boolean canApprove() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!mayDecide(user)) {
            return false;
        }
        Approver decision = getDecision(user.getName());
        return decision == null || !decision.isApproved();
    }

    /**
     * Whether the current user may reject now: the approval is pending, the user may decide on it
     * and has not rejected it already.
     */
    @Override
    public boolean canReject() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!mayDecide(user)) {
            return false;
        }
        Approver decision = getDecision(user.getName());
        return decision == null || decision.isApproved();
    }

    @Override
    public boolean canExecute() {
        return canApprove() || canReject();
    }

    @Override
    public String toString() {
        return "DecoratedApprovalCheck{" + getName() + (upToDate ? "" : ", out of date") + ", " + approvalCheck + "}";
    }

    /**
     * One assigned approver of the approval: the assignee may approve or reject as long as the
     * approval is pending and the assignee has not decided.
     */
    private class DecoratedAssignment implements AssignedApprover {

        private final ApprovalCheck.AssigneeHistory assignment;

        DecoratedAssignment(ApprovalCheck.AssigneeHistory assignment) {
            this.assignment = assignment;
        }

        @Override
        public String getName() {
            return DecoratedApprovalCheck.this.getName();
        }

        @Override
        public String getAssignee() {
            return assignment.getAssignee();
        }

        @Override
        @Deprecated
        public List<String> getAssigneesUserNames() {
            return Collections.singletonList(assignment.getAssignee());
        }

        @Override
        public String getActivityId() {
            return assignment.getActivityId();
        }

        @Override
        @Deprecated
        public String getUserName() {
            return assignment.getPerformer();
        }

        @Override
        public String getPerformer() {
            return assignment.getPerformer();
        }

        @Override
        public Date getDate() {
            return assignment.getDate();
        }

        @Override
        public String getComment() {
            return assignment.getComment();
        }

        private boolean isCurrentUserTheAssignee() {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            return user != null && user.getName() != null && user.getName().equalsIgnoreCase(assignment.getAssignee());
        }

        @Override
        public boolean canApprove() {
            Approver decision = getDecision(assignment.getAssignee());
            return isCurrentUserTheAssignee() && isPending() && (decision == null || !decision.isApproved());
        }

        @Override
        public boolean canReject() {
            Approver decision = getDecision(assignment.getAssignee());
            return isCurrentUserTheAssignee() && isPending() && (decision == null || decision.isApproved());
        }

        @Override
        public boolean canExecute() {
            return canApprove() || canReject();
        }

        @Override
        public boolean isApproved() {
            Approver decision = getDecision(assignment.getAssignee());
            return decision != null && decision.isApproved();
        }

        @Override
        public boolean isRejected() {
            Approver decision = getDecision(assignment.getAssignee());
            return decision != null && !decision.isApproved();
        }

        @Override
        public SignatureType getSignatureType() {
            return DecoratedApprovalCheck.this.getSignatureType();
        }

        @Override
        public List<? extends Assignment> getAssignments() {
            return Collections.singletonList(this);
        }

        @Override
        public String toString() {
            return assignment.toString();
        }
    }
}
