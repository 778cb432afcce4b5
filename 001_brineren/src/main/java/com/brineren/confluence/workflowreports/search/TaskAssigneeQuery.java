package com.brineren.confluence.workflowreports.search;

/**
 * Search for pages with an open task of the current state assigned to the user (by user key).
 */
public class TaskAssigneeQuery extends FieldValueQuery {

    public TaskAssigneeQuery(String value) {
        super(WorkflowFieldsExtractor.TASK_ASSIGNEE, value);
    }
}
