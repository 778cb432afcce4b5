// Stand-in for Confluence's REST API search options: how a CQL search runs (the host knows only the default).
package com.atlassian.confluence.api.model.search;

public class SearchOptions {
    private SearchOptions() {
    }

    public static SearchOptions buildDefault() {
        return new SearchOptions();
    }
}
