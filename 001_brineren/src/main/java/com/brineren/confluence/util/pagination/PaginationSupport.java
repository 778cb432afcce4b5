package com.brineren.confluence.util.pagination;

/**
 * The paging of a report search: a page size, starting at the first result.
 */
public class PaginationSupport<T> {

    private final int pageSize;

    public PaginationSupport(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getStartIndex() {
        return 0;
    }
}
