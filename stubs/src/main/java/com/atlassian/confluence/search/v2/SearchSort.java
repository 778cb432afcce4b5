// Stand-in for Confluence's v2 search sort: the order of search results.
package com.atlassian.confluence.search.v2;

public interface SearchSort {
    enum Order {
        ASCENDING, DESCENDING
    }

    /** how the values of the sorted field compare */
    enum Type {
        STRING, LONG, INTEGER, DOUBLE
    }

    Order getOrder();
}
