// Stand-in for Confluence's v2 boolean query: content matching all "must" queries, at least one "should" query (when
// there are any) and none of the "must not" queries. Null collections count as empty.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BooleanQuery implements SearchQuery {
    private final List<SearchQuery> mustQueries;
    private final List<SearchQuery> shouldQueries;
    private final List<SearchQuery> mustNotQueries;

    public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                        Collection<? extends SearchQuery> mustNot) {
        this.mustQueries = must == null ? new ArrayList<>() : new ArrayList<>(must);
        this.shouldQueries = should == null ? new ArrayList<>() : new ArrayList<>(should);
        this.mustNotQueries = mustNot == null ? new ArrayList<>() : new ArrayList<>(mustNot);
    }

    @Override
    public String getKey() {
        return "boolean";
    }

    public List<SearchQuery> getMustQueries() {
        return mustQueries;
    }

    public List<SearchQuery> getShouldQueries() {
        return shouldQueries;
    }

    public List<SearchQuery> getMustNotQueries() {
        return mustNotQueries;
    }
}
