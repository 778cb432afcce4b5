// Stand-in for Confluence's v2 search sort: the order of search results.
package com.atlassian.confluence.search.v2;

public interface SearchSort {
}
