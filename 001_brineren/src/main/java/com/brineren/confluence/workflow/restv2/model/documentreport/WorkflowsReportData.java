/*
 * Holds one row of the document report as a mutable bean: a single ContentData instance for the
 * content itself, scalar fields for the current state and the last final version, and lists for
 * approvals, approvers and the user's actions. Callers fill a row through the setters and by
 * writing to the ContentData fields that getContentData returns, then read it back through the
 * getters. Nothing here computes or checks a value. The nested Approval, Completed, Action and
 * AssignerDetails types describe the list entries. Action and AssignerDetails cannot change once
 * built, while the others are filled field by field.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.readack.dataextractor.ReadAckContentPropertyModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of the document report: the content's own data and the workflow data its JSON content properties hold
 * (current state, approvals and approvers, read confirmations), plus the current user's actions on it for the actions
 * report.
 */
public class WorkflowsReportData {

    /**
     * Created once with the row and final, so getContentData always returns the same instance.
     * There is no setter, so callers fill its public fields in place.
     */
    private final ContentData contentData = new ContentData();

    /**
     * Each scalar field starts as null and stays null until its setter is called. The has and is
     * flags are kept as text and stored exactly as given, with no parsing or check.
     */
    private String workflowName;
    private String hasWorkflow;
    private String hasApprovals;
    private String hasTasks;
    private String isFinal;
    private String currentState;
    private String currentStateColour;
    private String currentStateStartedBy;
    private UserContentPropertyModel currentStateStartedByInfo;
    /**
     * The boxed Long and Integer types let a row leave a time or version unset as null, which a
     * primitive field could not express.
     */
    private Long currentStateStart;
    private Long dueDate;
    private Integer lastFinalVersionId;
    private String lastFinalVersionNumber;
    private Long lastFinalVersionDate;

    /**
     * Each list starts empty, so a getter on a fresh row never returns null. A setter stores the
     * list it is given rather than a copy, so later changes by the caller show through here.
     * Passing null makes the matching getter return null.
     */
    private List<String> pendingApprovals = new ArrayList<>();
    private List<String> approvedApprovals = new ArrayList<>();
    private List<String> rejectedApprovals = new ArrayList<>();
    private List<UserContentPropertyModel> pendingApprovers = new ArrayList<>();
    private List<UserContentPropertyModel> finishedApprovers = new ArrayList<>();
    private List<UserContentPropertyModel> lastFinalVersionApprovers = new ArrayList<>();
    /**
     * Approval and Action here resolve to the nested classes declared in this file, not to any
     * same-named class in another package.
     */
    private List<Approval> approvals = new ArrayList<>();
    private List<Action> actions = new ArrayList<>();
    private ReadAckContentPropertyModel readAck;

    public ContentData getContentData() {
        return contentData;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getHasWorkflow() {
        return hasWorkflow;
    }

    public void setHasWorkflow(String hasWorkflow) {
        this.hasWorkflow = hasWorkflow;
    }

    public String getHasApprovals() {
        return hasApprovals;
    }

    public void setHasApprovals(String hasApprovals) {
        this.hasApprovals = hasApprovals;
    }

    public String getHasTasks() {
        return hasTasks;
    }

    public void setHasTasks(String hasTasks) {
        this.hasTasks = hasTasks;
    }

    public String getIsFinal() {
        return isFinal;
    }

    public void setIsFinal(String isFinal) {
        this.isFinal = isFinal;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public String getCurrentStateColour() {
        return currentStateColour;
    }

    public void setCurrentStateColour(String currentStateColour) {
        this.currentStateColour = currentStateColour;
    }

    public String getCurrentStateStartedBy() {
        return currentStateStartedBy;
    }

    public void setCurrentStateStartedBy(String currentStateStartedBy) {
        this.currentStateStartedBy = currentStateStartedBy;
    }

    public UserContentPropertyModel getCurrentStateStartedByInfo() {
        return currentStateStartedByInfo;
    }

    public void setCurrentStateStartedByInfo(UserContentPropertyModel currentStateStartedByInfo) {
        this.currentStateStartedByInfo = currentStateStartedByInfo;
    }

    public Long getCurrentStateStart() {
        return currentStateStart;
    }

    public void setCurrentStateStart(Long currentStateStart) {
        this.currentStateStart = currentStateStart;
    }

    public Long getDueDate() {
        return dueDate;
    }

    public void setDueDate(Long dueDate) {
        this.dueDate = dueDate;
    }

    public Integer getLastFinalVersionId() {
        return lastFinalVersionId;
    }

    public void setLastFinalVersionId(Integer lastFinalVersionId) {
        this.lastFinalVersionId = lastFinalVersionId;
    }

    public String getLastFinalVersionNumber() {
        return lastFinalVersionNumber;
    }

    public void setLastFinalVersionNumber(String lastFinalVersionNumber) {
        this.lastFinalVersionNumber = lastFinalVersionNumber;
    }

    public Long getLastFinalVersionDate() {
        return lastFinalVersionDate;
    }

    public void setLastFinalVersionDate(Long lastFinalVersionDate) {
        this.lastFinalVersionDate = lastFinalVersionDate;
    }

    public List<String> getPendingApprovals() {
        return pendingApprovals;
    }

    public void setPendingApprovals(List<String> pendingApprovals) {
        this.pendingApprovals = pendingApprovals;
    }

    public List<String> getApprovedApprovals() {
        return approvedApprovals;
    }

    public void setApprovedApprovals(List<String> approvedApprovals) {
        this.approvedApprovals = approvedApprovals;
    }

    public List<String> getRejectedApprovals() {
        return rejectedApprovals;
    }

    public void setRejectedApprovals(List<String> rejectedApprovals) {
        this.rejectedApprovals = rejectedApprovals;
    }

    public List<UserContentPropertyModel> getPendingApprovers() {
        return pendingApprovers;
    }

    public void setPendingApprovers(List<UserContentPropertyModel> pendingApprovers) {
        this.pendingApprovers = pendingApprovers;
    }

    public List<UserContentPropertyModel> getFinishedApprovers() {
        return finishedApprovers;
    }

    public void setFinishedApprovers(List<UserContentPropertyModel> finishedApprovers) {
        this.finishedApprovers = finishedApprovers;
    }

    public List<UserContentPropertyModel> getLastFinalVersionApprovers() {
        return lastFinalVersionApprovers;
    }

    public void setLastFinalVersionApprovers(List<UserContentPropertyModel> lastFinalVersionApprovers) {
        this.lastFinalVersionApprovers = lastFinalVersionApprovers;
    }

    public List<Approval> getApprovals() {
        return approvals;
    }

    public void setApprovals(List<Approval> approvals) {
        this.approvals = approvals;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public ReadAckContentPropertyModel getReadAck() {
        return readAck;
    }

    public void setReadAck(ReadAckContentPropertyModel readAck) {
        this.readAck = readAck;
    }

    /**
     * The content of a row: title, URL (relative to the base URL), icon, type, id, space, and who created and last
     * updated it when.
     */
    public static class ContentData {
        /**
         * Only id has a getter, and the other fields are read and written directly.
         */
        public long id;
        public String type;
        public String title;
        public String url;
        public String iconCssClass;
        public Date created;
        public UserContentPropertyModel createdBy;
        public Date updated;
        public UserContentPropertyModel lastUpdatedBy;
        public String spaceKey;
        public String spaceTitle;

        /**
         * Returns the public id field, which as a primitive long is 0 until it is set.
         */
        public long getId() {
            return id;
        }
    }

    /**
     * An approval of the current state: its name, status (pending, approved or rejected), whether it has conditions,
     * its pending approvers and its completed decisions.
     */
    public static class Approval {
        public String name;
        public String status;
        public boolean hasCondition;
        /**
         * Both lists start empty, so code that builds an approval can append approvers and
         * decisions without creating the lists first.
         */
        public List<UserContentPropertyModel> pendingApprovers = new ArrayList<>();
        public List<Completed> completed = new ArrayList<>();
    }

    /**
     * A decision on an approval: who, the outcome ("approved" or "rejected") and when (epoch milliseconds as text).
     */
    public static class Completed {
        public UserContentPropertyModel user;
        public String action;
        /**
         * Kept as text rather than a number, so whoever fills it decides the formatting of the
         * epoch milliseconds.
         */
        public String date;
    }

    /**
     * Something waiting for the current user on the content: an approval to decide or a task to complete, with who
     * assigned it when and, for a task, its details and due date (epoch milliseconds).
     */
    public static class Action {
        private final ActionTypes type;
        private final String name;
        private final String details;
        private final boolean hasCondition;
        /**
         * dueDate is boxed and may be null, whereas assignmentDate is a primitive, so it always
         * holds a value and cannot be left unset.
         */
        private final Long dueDate;
        private final long assignmentDate;
        private final AssignerDetails assignerDetails;

        /**
         * All fields are final and set only here, so an Action cannot change after it is built.
         * The arguments are stored as given, including a null dueDate, name or assignerDetails.
         */
        public Action(ActionTypes type, String name, String details, boolean hasCondition, Long dueDate, long assignmentDate,
                      AssignerDetails assignerDetails) {
            this.type = type;
            this.name = name;
            this.details = details;
            this.hasCondition = hasCondition;
            this.dueDate = dueDate;
            this.assignmentDate = assignmentDate;
            this.assignerDetails = assignerDetails;
        }

        public ActionTypes getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDetails() {
            return details;
        }

        /**
         * The get prefix on a boolean exposes a bean property called hasCondition to serializers
         * that follow JavaBeans getter naming.
         */
        public boolean getHasCondition() {
            return hasCondition;
        }

        public Long getDueDate() {
            return dueDate;
        }

        public long getAssignmentDate() {
            return assignmentDate;
        }

        public AssignerDetails getAssignerDetails() {
            return assignerDetails;
        }
    }

    /**
     * Who assigned an action (null user name when unknown).
     */
    public static class AssignerDetails {
        private final String username;

        /**
         * Stores the name as given with no check, so whatever is passed, null included, is what
         * getUsername later returns.
         */
        public AssignerDetails(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }
}
