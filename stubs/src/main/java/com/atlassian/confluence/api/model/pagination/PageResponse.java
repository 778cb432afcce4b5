// Stand-in for Confluence's REST API page response: one slice of a result list, and whether more follow it.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public interface PageResponse<T> extends Iterable<T> {
    List<T> getResults();

    boolean hasMore();
}
