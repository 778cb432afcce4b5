/*
 * Names each kind of detail an activity can carry, each paired with its string form; toString
 * returns that string, and fromString maps a string back by scanning the constants in order.
 */
package com.brineren.confluence.documentActivity.domain.entities;

public enum ActionDetailType {
    STATE_NAME("stateName"),
    STATE_ID("stateId"),
    STATE_COMMENT("stateComment"),
    STATE_COLOUR("stateColour"),
    NEW_EXPIRY_DATE("expiryDate"),
    IS_PUBLISHED("final"),
    STATE_SOURCE("sourceStateName"),
    STATE_TIME_LAPSED("stateTimeLapsed"),

    APPROVAL_ID("approvalId"),
    APPROVAL_NAME("approvalName"),
    APPROVAL_COMMENT("approvalComment"),
    APPROVAL_ROLE("approvalRole"),
    /**
     * These two and the two task assignment values are written as literals into the participant
     * filter's detail.TYPE list, so changing their strings changes what that filter matches.
     */
    APPROVAL_USER_UNASSIGNED("approvalUserUnassigned"),
    APPROVAL_USER_ASSIGNED("approvalUserAssigned"),
    APPROVAL_SIGNATURE_MODE("approvalSignatureMode"),
    APPROVAL_SIGNATURE_TYPE("approvalSignatureType"),
    ASSIGNEE_TIME_TO_APPROVE("assigneeTimeToApprove"),
    APPROVAL_TIME_LAPSED("timeLapsedForApprove"),
    REJECTION_TIME_LAPSED("timeLapsedForReject"),
    APPROVAL_REQUIRED_APPROVERS("requiredApprovers"),
    APPROVAL_APPROVERS("approvers"),
    APPROVAL_REJECTORS("rejectors"),

    TASK_NAME("taskName"),
    TASK_COMMENT("taskComment"),
    TASK_DESCRIPTION("taskDescription"),
    TASK_USER_ASSIGNED("taskUserAssigned"),
    TASK_USER_UNASSIGNED("taskUserUnassigned"),
    TASK_DUE_DATE("taskDueDate"),

    PAGE_COMMENT("pageComment"),
    PAGE_VERSION_COMMENT("pageVersionComment");

    /**
     * Compares against toString, so fromString("final") gives IS_PUBLISHED, while
     * fromString("IS_PUBLISHED"), an unknown string or null gives null.
     */
    public static ActionDetailType fromString(String value) {
        for(ActionDetailType type : values())
        {
            if(type.toString().equals(value))
                return type;
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }

    private final String value;

    ActionDetailType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
