// Stand-in for Confluence's REST API search result of a content (page or blog post), with its last modification.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.History;

import java.time.OffsetDateTime;

public class ContentSearchResult extends SearchResult {
    private final OffsetDateTime lastModifiedAt;

    public ContentSearchResult(Content content, String excerpt, String url, String iconCssClass, OffsetDateTime lastModifiedAt) {
        super(content, content.getTitle(), excerpt, url, iconCssClass);
        this.lastModifiedAt = lastModifiedAt;
    }

    public OffsetDateTime getLastModifiedAt() {
        return lastModifiedAt;
    }

    /**
     * The Confluence 8 form of the date, an org.joda.time.DateTime. The stand-ins compile without Joda-Time, so the
     * value is built by name from the class loader at hand (null when Joda-Time is absent there).
     */
    public Object getLastModified() {
        return History.toJodaDateTime(lastModifiedAt);
    }
}
