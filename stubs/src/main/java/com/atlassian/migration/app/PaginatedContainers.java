// Stand-in for the cloud migration assistant's paged containers of a transfer: next() moves to the following page
// (false when there is none), getContainers() gives the containers of the current page.
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaginatedContainers {
    private final List<? extends ContainerV1> all;
    private final int pageSize;
    private int start = -1;
    private List<ContainerV1> current = Collections.emptyList();

    public PaginatedContainers(List<? extends ContainerV1> all, int pageSize) {
        this.all = new ArrayList<>(all);
        this.pageSize = Math.max(1, pageSize);
    }

    public boolean next() {
        int from = start < 0 ? 0 : start + pageSize;
        if (from >= all.size()) {
            current = Collections.emptyList();
            return false;
        }
        start = from;
        current = new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
        return true;
    }

    public List<ContainerV1> getContainers() {
        return current;
    }
}
