package com.brineren.confluence.util.pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A window over a list of results: a page size and the index the window starts at.
 */
public class PaginationSupport<T> {

    private final int pageSize;
    private int startIndex;
    private List<T> items = new ArrayList<>();

    public PaginationSupport(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = Math.max(0, startIndex);
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /**
     * The items of the current window.
     */
    public List<T> getPage() {
        if (startIndex >= items.size()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(items.subList(startIndex, Math.min(items.size(), startIndex + pageSize)));
    }

    public int getTotal() {
        return items.size();
    }
}
