// Stand-in for Confluence's v2 search result: a handle to the content found, with its title and space.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Handle;

public class SearchResult {
    private final Handle handle;
    private final String displayTitle;
    private final String spaceKey;

    public SearchResult(Handle handle, String displayTitle, String spaceKey) {
        this.handle = handle;
        this.displayTitle = displayTitle;
        this.spaceKey = spaceKey;
    }

    public Handle getHandle() {
        return handle;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
