// Stand-in for Confluence's v2 query for content of one of the given types.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContentTypeQuery implements SearchQuery {
    private final List<ContentTypeEnum> contentTypes;

    public ContentTypeQuery(Collection<ContentTypeEnum> contentTypes) {
        this.contentTypes = new ArrayList<>(contentTypes);
    }

    @Override
    public String getKey() {
        return "contentType";
    }

    public List<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }
}
