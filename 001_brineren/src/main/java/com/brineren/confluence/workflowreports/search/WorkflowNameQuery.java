package com.brineren.confluence.workflowreports.search;

/**
 * Search for pages whose workflow has that (lower-cased) name.
 */
public class WorkflowNameQuery extends FieldValueQuery {

    public WorkflowNameQuery(String value) {
        super(WorkflowFieldsExtractor.WORKFLOW_NAME, value);
    }
}
