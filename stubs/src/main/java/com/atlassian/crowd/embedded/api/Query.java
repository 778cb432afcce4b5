// Stand-in for Crowd's search query: what to return, the restriction, and which part of the results.
package com.atlassian.crowd.embedded.api;

public interface Query<T> {
    Class<T> getReturnType();

    SearchRestriction getSearchRestriction();

    int getStartIndex();

    int getMaxResults();
}
