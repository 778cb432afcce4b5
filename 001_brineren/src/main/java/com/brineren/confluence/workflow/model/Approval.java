package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * An approval a state asks for, as defined in markup:
 * {approval:Review|minimum=1|assignable=true|user=...|group=...|rememberassignees=true}.
 * Who may approve is given by its user and group conditions.
 */
public class Approval extends WorkflowElement implements Macroable, Comparable<Approval> {

    private static final long serialVersionUID = 1L;

    public static final String MACRO_NAME = "approval";

    private final String name;
    private int minimum = 1;
    private boolean assignable;
    private boolean rememberAssignees;
    private String approveLabel;
    private String rejectLabel;
    private String credentials;
    private String preassignedUsers;
    private String preassignedGroups;

    public Approval(String name, List<Condition> conditions) {
        super(conditions);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    public boolean isRememberAssignees() {
        return rememberAssignees;
    }

    public void setRememberAssignees(boolean rememberAssignees) {
        this.rememberAssignees = rememberAssignees;
    }

    public String getApproveLabel() {
        return approveLabel;
    }

    public void setApproveLabel(String approveLabel) {
        this.approveLabel = approveLabel;
    }

    public String getRejectLabel() {
        return rejectLabel;
    }

    public void setRejectLabel(String rejectLabel) {
        this.rejectLabel = rejectLabel;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    private Condition findCondition(String type) {
        for (Condition condition : conditions) {
            if (type.equals(condition.getType())) {
                return condition;
            }
        }
        return null;
    }

    /**
     * Who may assign approvers, if restricted to users; null otherwise.
     */
    public Condition getAllowedAssignerUserCondition() {
        return findCondition(UserCondition.ALLOWED_ASSIGN_TYPE);
    }

    /**
     * Who may assign approvers, if restricted to groups; null otherwise.
     */
    public Condition getAllowedAssignerGroupCondition() {
        return findCondition(GroupCondition.ALLOWED_ASSIGN_TYPE);
    }

    /**
     * The approvers assigned when the page enters the state (comma separated user names, from
     * "preassignedusers", "selectedapprover" and "selectedapprovers"), or null.
     */
    public String getPreassignedUsers() {
        return preassignedUsers;
    }

    public void setPreassignedUsers(String preassignedUsers) {
        this.preassignedUsers = StringUtils.isBlank(preassignedUsers) ? null : preassignedUsers.trim();
    }

    /**
     * The groups whose members are assigned when the page enters the state (comma separated), or
     * null.
     */
    public String getPreassignedGroups() {
        return preassignedGroups;
    }

    public void setPreassignedGroups(String preassignedGroups) {
        this.preassignedGroups = StringUtils.isBlank(preassignedGroups) ? null : preassignedGroups.trim();
    }

    /**
     * Who is offered or given as approvers: the preassigned users and groups when there are any
     * (not a selection: they are assigned on entering the state); otherwise, for an assignable
     * approval, a selection among the users and groups its conditions name; null when the
     * approval neither preassigns nor lets users assign.
     */
    public ApproverSelector getSelector() {
        if (preassignedUsers != null || preassignedGroups != null) {
            return new ApproverSelector(false, preassignedUsers, preassignedGroups, minimum);
        }
        if (assignable) {
            return new ApproverSelector(true, getConditionValues(UserCondition.TYPE), getConditionValues(GroupCondition.TYPE), minimum);
        }
        return null;
    }

    /**
     * The values of the not negated conditions of the type, comma separated, or null.
     */
    private String getConditionValues(String type) {
        StringBuilder values = new StringBuilder();
        for (Condition condition : conditions) {
            if (type.equals(condition.getType()) && !condition.isNegate() && StringUtils.isNotBlank(condition.getValue())) {
                values.append(values.length() == 0 ? "" : ",").append(condition.getValue());
            }
        }
        return values.length() == 0 ? null : values.toString();
    }

    /**
     * Who may decide on this approval for the page of the value store, with its current check
     * (null when there is none).
     */
    public ApprovalStatus getStatus(ValueStore valueStore, ApprovalCheck approvalCheck) throws WorkflowException {
        return ApprovalStatus.create(this, valueStore, approvalCheck);
    }

    public Predicate<Condition> hasUserCondition() {
        return condition -> UserCondition.TYPE.equals(condition.getType());
    }

    public Predicate<Condition> hasGroupCondition() {
        return condition -> GroupCondition.TYPE.equals(condition.getType());
    }

    public Predicate<Condition> hasApproverCondition() {
        return condition -> "approver".equals(condition.getType());
    }

    public Predicate<Condition> hasViewPermissionCondition() {
        return condition -> "permission".equals(condition.getType());
    }

    @Override
    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro(MACRO_NAME, false);
        macro.addParameter(name);
        if (minimum > 1) {
            macro.addParameter("minimum", minimum);
        }
        if (assignable) {
            macro.addParameter("assignable", true);
        }
        if (rememberAssignees) {
            macro.addParameter("rememberassignees", true);
        }
        macro.addParameter("approvelabel", approveLabel);
        macro.addParameter("rejectlabel", rejectLabel);
        macro.addParameter("credentials", credentials);
        macro.addParameter("preassignedusers", preassignedUsers);
        macro.addParameter("preassignedgroups", preassignedGroups);
        for (Condition condition : conditions) {
            if (condition.isApplicableToProduct()) {
                condition.addMacroParameters(macro);
            }
        }
        return macro;
    }

    @Override
    public int compareTo(Approval other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Approval && name.equals(((Approval) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Approval{" + name + "}";
    }
}
