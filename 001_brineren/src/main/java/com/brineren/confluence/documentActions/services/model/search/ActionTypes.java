package com.brineren.confluence.documentActions.services.model.search;

/**
 * The kinds of actions a user can have on a document, each with the CQL field that finds the documents where a user
 * has one (the field holds user keys).
 */
public enum ActionTypes {
    APPROVAL("approvalAssignee"),
    TASK("taskAssignee");

    private final String cqlField;

    ActionTypes(String cqlField) {
        this.cqlField = cqlField;
    }

    public String getCqlField() {
        return cqlField;
    }
}
