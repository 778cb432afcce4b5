package com.brineren.workflow.model.document.activity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query for document activity: filters, sort order and the page of results wanted.
 */
@Data
@NoArgsConstructor
public class DocumentActivityQuery {
    /**
     * Page size used when a query leaves the limit unset.
     */
    private static final int DEFAULT_LIMIT = 100;

    /**
     * The filter object of the query (scope, dates, types, actors); its class is decided by the
     * service that reads it.
     */
    private Object filters;
    private SortingOrder order = SortingOrder.desc;
    private int offset = 0;
    private int limit = DEFAULT_LIMIT;
}
