package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Completion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The record of one approval of a state on one page version: who was assigned to it (and the
 * history of assignments and unassignments), who approved or rejected it with which comment, the
 * attachment versions it was given for, and its outcome. A page keeps its checks in a history,
 * oldest first; the id of a check is its 1-based position in that history.
 * <p>
 * A check is approved once enough approvers approved and every assigned approver did; a
 * rejection by any approver rejects it (see {@link #updateOutcome(int)}).
 * </p>
 */
public class ApprovalCheck {

    public static final ApprovalCheck[] EMPTY_ARRAY = new ApprovalCheck[0];

    private int id;
    private String name;
    private int version;
    private int stateId;
    private boolean approved;
    private boolean rejected;
    private List<Approver> approvers = new ArrayList<>();
    private String[] requiredApprovers = new String[0];
    private List<AssigneeHistory> assigneeHistory = new ArrayList<>();
    private List<CheckedAttachment> attachments = new ArrayList<>();

    public ApprovalCheck() {
    }

    public ApprovalCheck(int id, String name, int version, int stateId) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.stateId = stateId;
    }

    /**
     * The 1-based position of the check in the page's check history.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The name of the approval this check is for.
     */
    public String getName() {
        return name;
    }

    /**
     * Also names the decisions already recorded.
     */
    public void setName(String name) {
        this.name = name;
        for (Approver approver : approvers) {
            approver.setName(name);
        }
    }

    /**
     * The page version the decisions apply to.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The id of the page state the check was made in.
     */
    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    // ----------------------------------------------------------------------------------------
    // decisions

    /**
     * The decisions, oldest first; never null.
     */
    public Approver[] getApprovers() {
        return approvers.toArray(new Approver[0]);
    }

    /**
     * Replaces the decisions; a null array clears them.
     */
    public void setApprovers(Approver[] approvers) {
        this.approvers = new ArrayList<>();
        if (approvers != null) {
            for (Approver approver : approvers) {
                addApprover(approver);
            }
        }
    }

    /**
     * Records a decision after the others and names it after this check's approval.
     */
    public void addApprover(Approver approver) {
        if (approver == null) {
            return;
        }
        if (name != null) {
            approver.setName(name);
        }
        approvers.add(approver);
    }

    /**
     * The most recent decision, or null when nobody decided yet.
     */
    public Approver getLastApprover() {
        return approvers.isEmpty() ? null : approvers.get(approvers.size() - 1);
    }

    /**
     * The most recent decision of the user (by name, ignoring case), or null.
     */
    public Approver getApprover(String userName) {
        for (int i = approvers.size() - 1; i >= 0; i--) {
            Approver approver = approvers.get(i);
            if (approver.getUser() != null && approver.getUser().equalsIgnoreCase(userName)) {
                return approver;
            }
        }
        return null;
    }

    /**
     * The decisions (approvals and rejections), oldest first, as the public API sees them.
     */
    public List<Approval> getApprovals() {
        return new ArrayList<>(approvers);
    }

    /**
     * The decisions, oldest first, as completions; the outcome is "approved" or "rejected".
     */
    public List<Completion> getCompletions() {
        return new ArrayList<>(approvers);
    }

    /**
     * The latest decision of each user who decided, in the order of those decisions.
     */
    Map<String, Approver> getLatestDecisions() {
        Map<String, Approver> latest = new LinkedHashMap<>();
        for (Approver approver : approvers) {
            String key = approver.getUser() == null ? "" : approver.getUser().toLowerCase();
            latest.remove(key);
            latest.put(key, approver);
        }
        return latest;
    }

    /**
     * True once the check is settled as approved.
     */
    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    /**
     * True once the check is settled as rejected.
     */
    public boolean isRejected() {
        return rejected;
    }

    /**
     * @param includePartial whether a rejection that has not (yet) settled the check counts: true
     *                       when any approver's latest decision is a rejection
     */
    public boolean isRejected(boolean includePartial) {
        if (rejected) {
            return true;
        }
        if (!includePartial) {
            return false;
        }
        return getLatestDecisions().values().stream().anyMatch(approver -> !approver.isApproved());
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    /**
     * Settles the check from its decisions: rejected when any approver's latest decision is a
     * rejection; approved when at least the minimum number of approvers (at least one) and every
     * assigned approver approved; otherwise still pending.
     *
     * @return true when the check is settled (approved or rejected)
     */
    public boolean updateOutcome(int minimumApprovers) {
        Map<String, Approver> latest = getLatestDecisions();
        if (latest.values().stream().anyMatch(approver -> !approver.isApproved())) {
            approved = false;
            rejected = true;
            return true;
        }
        rejected = false;
        int approvals = latest.size();
        boolean allAssignedApproved = getPendingApprovers().length == 0;
        approved = approvals > 0 && approvals >= Math.max(1, minimumApprovers) && allAssignedApproved;
        return approved;
    }

    // ----------------------------------------------------------------------------------------
    // assignments

    /**
     * The names of the users assigned to approve; never null.
     */
    public String[] getRequiredApprovers() {
        return requiredApprovers.clone();
    }

    /**
     * A null array clears the assigned approvers.
     */
    public void setRequiredApprovers(String[] requiredApprovers) {
        this.requiredApprovers = requiredApprovers == null ? new String[0] : requiredApprovers.clone();
    }

    public boolean isRequiredApprover(String userName) {
        return Arrays.stream(requiredApprovers).anyMatch(required -> required.equalsIgnoreCase(userName));
    }

    /**
     * The assigned approvers who have not decided on this check yet.
     */
    public String[] getPendingApprovers() {
        Map<String, Approver> latest = getLatestDecisions();
        return Arrays.stream(requiredApprovers)
                .filter(required -> !latest.containsKey(required.toLowerCase()))
                .toArray(String[]::new);
    }

    /**
     * Assigns the user to approve, recording who assigned when and why. A user who is already
     * assigned is recorded again in the history (a reassignment) but listed once.
     */
    public AssigneeHistory assign(String assignee, String rolename, String performer, String comment) {
        if (!isRequiredApprover(assignee)) {
            String[] required = Arrays.copyOf(requiredApprovers, requiredApprovers.length + 1);
            required[requiredApprovers.length] = assignee;
            requiredApprovers = required;
        }
        AssigneeHistory history = new AssigneeHistory(AssigneeHistoryType.ASSIGNMENT, performer, new Date(), assignee, rolename, comment);
        assigneeHistory.add(history);
        return history;
    }

    /**
     * Removes the user from the assigned approvers, recording who did it when and why.
     *
     * @return the unassignment, or null when the user was not assigned
     */
    public AssigneeHistory unassign(String assignee, String performer, String comment) {
        if (!isRequiredApprover(assignee)) {
            return null;
        }
        requiredApprovers = Arrays.stream(requiredApprovers)
                .filter(required -> !required.equalsIgnoreCase(assignee))
                .toArray(String[]::new);
        AssigneeHistory last = getAssignment(assignee);
        AssigneeHistory history = new AssigneeHistory(AssigneeHistoryType.UNASSIGNMENT, performer, new Date(), assignee,
                last == null ? null : last.getRolename(), comment);
        assigneeHistory.add(history);
        return history;
    }

    /**
     * Every assignment and unassignment, oldest first.
     */
    public List<AssigneeHistory> getAssigneeHistory() {
        return assigneeHistory;
    }

    /**
     * A null list clears the history.
     */
    public void setAssigneeHistory(List<AssigneeHistory> assigneeHistory) {
        this.assigneeHistory = assigneeHistory == null ? new ArrayList<>() : new ArrayList<>(assigneeHistory);
    }

    /**
     * Appends an entry as it is, e.g. when reading stored checks; required approvers are not
     * changed.
     */
    public void addAssigneeHistory(AssigneeHistory history) {
        if (history != null) {
            assigneeHistory.add(history);
        }
    }

    /**
     * The latest assignment of the user, or null.
     */
    private AssigneeHistory getAssignment(String assignee) {
        for (int i = assigneeHistory.size() - 1; i >= 0; i--) {
            AssigneeHistory history = assigneeHistory.get(i);
            if (history.getType() == AssigneeHistoryType.ASSIGNMENT && history.isUserAssigned(assignee)) {
                return history;
            }
        }
        return null;
    }

    /**
     * The current assignments: the latest assignment of each assigned approver that has one, in
     * the order of the assigned approvers.
     */
    public List<AssigneeHistory> getAssignments() {
        List<AssigneeHistory> assignments = new ArrayList<>();
        for (String required : requiredApprovers) {
            AssigneeHistory assignment = getAssignment(required);
            if (assignment != null) {
                assignments.add(assignment);
            }
        }
        return assignments;
    }

    /**
     * The latest assignment or unassignment made on this check, or null.
     */
    public com.brineren.workflow.model.Assignment getCurrentAssignment() {
        return assigneeHistory.isEmpty() ? null : assigneeHistory.get(assigneeHistory.size() - 1);
    }

    // ----------------------------------------------------------------------------------------
    // attachments

    /**
     * The attachments and versions the check was given for; never null.
     */
    public CheckedAttachment[] getAttachments() {
        return attachments.toArray(new CheckedAttachment[0]);
    }

    /**
     * Records the current versions of the attachments; a null list clears them.
     */
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = new ArrayList<>();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                this.attachments.add(new CheckedAttachment(attachment.getId(), attachment.getVersion()));
            }
        }
    }

    /**
     * A null list clears them.
     */
    public void setCheckedAttachments(List<CheckedAttachment> checkedAttachments) {
        this.attachments = checkedAttachments == null ? new ArrayList<>() : new ArrayList<>(checkedAttachments);
    }

    /**
     * The recorded version of the attachment, or 0 when the check recorded none for it.
     */
    public int getAttachmentVersion(long attachmentId) {
        for (CheckedAttachment attachment : attachments) {
            if (attachment.id == attachmentId) {
                return attachment.version;
            }
        }
        return 0;
    }

    // ----------------------------------------------------------------------------------------

    /**
     * Whether the check still applies to the page as it is now: it was made in the given state
     * (any state when null) on the page's version and, when attachments are checked, for exactly
     * the attachment versions the page has now.
     */
    public boolean isCheckUpToDate(AbstractPage page, PageState state, boolean checkAttachments, AttachmentManager attachmentManager) {
        if (page == null) {
            return false;
        }
        if (state != null && state.getId() != stateId) {
            return false;
        }
        if (page.getVersion() != version) {
            return false;
        }
        if (checkAttachments && attachmentManager != null) {
            List<Attachment> current = attachmentManager.getLatestVersionsOfAttachments(page);
            Map<Long, Integer> currentVersions = new HashMap<>();
            if (current != null) {
                for (Attachment attachment : current) {
                    currentVersions.put(attachment.getId(), attachment.getVersion());
                }
            }
            Map<Long, Integer> checkedVersions = new HashMap<>();
            for (CheckedAttachment attachment : attachments) {
                checkedVersions.put(attachment.id, attachment.version);
            }
            return currentVersions.equals(checkedVersions);
        }
        return true;
    }

    @Override
    public String toString() {
        return "ApprovalCheck{id=" + id + ", name=" + name + ", version=" + version + ", stateId=" + stateId
                + (approved ? ", approved" : "") + (rejected ? ", rejected" : "")
                + ", required=" + Arrays.toString(requiredApprovers) + ", approvers=" + approvers + "}";
    }

    /**
     * An attachment the check was given for, at the version it had then.
     */
    public static class CheckedAttachment {

        public long id;
        public int version;

        public CheckedAttachment() {
        }

        public CheckedAttachment(long id, int version) {
            this.id = id;
            this.version = version;
        }

        public long getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CheckedAttachment that = (CheckedAttachment) o;
            return id == that.id && version == that.version;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, version);
        }

        @Override
        public String toString() {
            return id + " v." + version;
        }
    }

    /**
     * Whether a history entry assigned the user or removed the assignment.
     */
    public enum AssigneeHistoryType {
        ASSIGNMENT,
        UNASSIGNMENT
    }

    /**
     * One assignment or unassignment of an approver: the performer is who made it, the assignee
     * who was assigned or unassigned, with an optional role and comment.
     */
    public static class AssigneeHistory extends Assignment {

        private AssigneeHistoryType type = AssigneeHistoryType.ASSIGNMENT;

        public AssigneeHistory() {
        }

        public AssigneeHistory(AssigneeHistoryType type, String performer, Date date, String assignee, String rolename, String comment) {
            super(performer, date, assignee, rolename, null, null);
            this.type = type == null ? AssigneeHistoryType.ASSIGNMENT : type;
            setComment(comment);
        }

        public AssigneeHistoryType getType() {
            return type;
        }

        /**
         * A null type is kept as an assignment.
         */
        public void setType(AssigneeHistoryType type) {
            this.type = type == null ? AssigneeHistoryType.ASSIGNMENT : type;
        }

        /**
         * "approval-assignment" or "approval-unassignment".
         */
        @Override
        public String getActivityKey() {
            return type == AssigneeHistoryType.UNASSIGNMENT ? "approval-unassignment" : "approval-assignment";
        }

        @Override
        public Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put("type", type.name());
            if (getRolename() != null) {
                attributes.put("rolename", getRolename());
            }
            return attributes;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && type == ((AssigneeHistory) o).type
                    && Objects.equals(getRolename(), ((AssigneeHistory) o).getRolename());
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + type.hashCode();
        }

        @Override
        public String toString() {
            return type.name().toLowerCase() + " of " + getAssignee() + (getRolename() == null ? "" : " (" + getRolename() + ")")
                    + " " + com.brineren.confluence.states.model.Activity.toString(this);
        }
    }
}
