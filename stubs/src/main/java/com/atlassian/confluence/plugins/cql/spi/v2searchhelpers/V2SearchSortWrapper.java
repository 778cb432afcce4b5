// Stand-in for the CQL helper that carries the v2 search sort a CQL "order by" became.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

public class V2SearchSortWrapper implements FieldOrder {
    private final SearchSort searchSort;

    public V2SearchSortWrapper(SearchSort searchSort) {
        this.searchSort = searchSort;
    }

    public SearchSort getSearchSort() {
        return searchSort;
    }

    public static SearchSort.Order convertOrder(OrderDirection direction) {
        return direction == OrderDirection.DESC ? SearchSort.Order.DESCENDING : SearchSort.Order.ASCENDING;
    }
}
