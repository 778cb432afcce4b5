package com.brineren.confluence.workflowreports.model.presenter.cql;

/**
 * The CQL operators the report presenters write.
 */
public final class CqlOperators {

    private CqlOperators() {
    }

    public enum LogicalOperators {
        AND, OR
    }
}
