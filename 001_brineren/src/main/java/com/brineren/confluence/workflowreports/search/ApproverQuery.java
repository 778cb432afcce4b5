package com.brineren.confluence.workflowreports.search;

/**
 * Search for pages the user (by user key) approved or rejected.
 */
public class ApproverQuery extends FieldValueQuery {

    public ApproverQuery(String value) {
        super(WorkflowFieldsExtractor.APPROVER, value);
    }
}
