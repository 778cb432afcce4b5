// Stand-in for Confluence's REST API page request: which slice of a result list to return.
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {
    int getStart();

    int getLimit();
}
