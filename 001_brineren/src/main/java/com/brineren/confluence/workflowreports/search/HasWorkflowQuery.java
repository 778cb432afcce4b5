package com.brineren.confluence.workflowreports.search;

/**
 * Search for pages that have a workflow ("true") or not ("false").
 */
public class HasWorkflowQuery extends FieldValueQuery {

    public HasWorkflowQuery(String value) {
        super(WorkflowFieldsExtractor.HAS_WORKFLOW, value);
    }
}
