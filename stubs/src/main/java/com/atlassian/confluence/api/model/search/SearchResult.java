// Stand-in for Confluence's REST API search result: the entity found (a Content for content results, with the
// expansions asked for), its title, excerpt, URL and icon.
package com.atlassian.confluence.api.model.search;

public class SearchResult {
    private final Object entity;
    private final String title;
    private final String excerpt;
    private final String url;
    private final String iconCssClass;

    public SearchResult(Object entity, String title, String excerpt, String url, String iconCssClass) {
        this.entity = entity;
        this.title = title;
        this.excerpt = excerpt;
        this.url = url;
        this.iconCssClass = iconCssClass;
    }

    public Object getEntity() {
        return entity;
    }

    public String getTitle() {
        return title;
    }

    public String getExcerpt() {
        return excerpt;
    }

    /** relative to the site's base URL */
    public String getUrl() {
        return url;
    }

    public String getIconCssClass() {
        return iconCssClass;
    }
}
