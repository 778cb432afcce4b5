// Stand-in for Confluence's v2 query for content in one of the given spaces.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class InSpaceQuery implements SearchQuery {
    private final Set<String> spaceKeys;

    public InSpaceQuery(String spaceKey) {
        this(Collections.singleton(spaceKey));
    }

    public InSpaceQuery(Set<String> spaceKeys) {
        this.spaceKeys = new LinkedHashSet<>(spaceKeys);
    }

    @Override
    public String getKey() {
        return "inSpace";
    }

    public Set<String> getSpaceKeys() {
        return spaceKeys;
    }
}
