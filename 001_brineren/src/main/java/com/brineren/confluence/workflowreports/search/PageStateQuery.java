package com.brineren.confluence.workflowreports.search;

/**
 * Search for pages in the workflow state of that (lower-cased) name.
 */
public class PageStateQuery extends FieldValueQuery {

    public PageStateQuery(String value) {
        super(WorkflowFieldsExtractor.PAGE_STATE, value);
    }
}
