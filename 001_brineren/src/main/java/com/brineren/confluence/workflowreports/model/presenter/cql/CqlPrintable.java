package com.brineren.confluence.workflowreports.model.presenter.cql;

/**
 * A part of a CQL query.
 */
public interface CqlPrintable {
    String toCqlString();
}
