package com.brineren.confluence.workflowreports.search;

/**
 * Search for pages with a pending approval of the current state assigned to the user (by user key).
 */
public class ApprovalAssigneeQuery extends FieldValueQuery {

    public ApprovalAssigneeQuery(String value) {
        super(WorkflowFieldsExtractor.APPROVAL_ASSIGNEE, value);
    }
}
