// Stand-in for the in-app notification (workbox) plugin's notification: what a user is told about an item (a page,
// a task ...), built with NotificationBuilder.
package com.atlassian.mywork.model;

import org.codehaus.jackson.JsonNode;

public class Notification {
    private final String application;
    private final String entity;
    private final String action;
    private final String title;
    private final String itemTitle;
    private final String description;
    private final String url;
    private final String itemUrl;
    private final String iconUrl;
    private final String globalId;
    private final String groupingId;
    private final JsonNode metadata;

    Notification(NotificationBuilder builder) {
        this.application = builder.application;
        this.entity = builder.entity;
        this.action = builder.action;
        this.title = builder.title;
        this.itemTitle = builder.itemTitle;
        this.description = builder.description;
        this.url = builder.url;
        this.itemUrl = builder.itemUrl;
        this.iconUrl = builder.iconUrl;
        this.globalId = builder.globalId;
        this.groupingId = builder.groupingId;
        this.metadata = builder.metadata;
    }

    public String getApplication() {
        return application;
    }

    public String getEntity() {
        return entity;
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getGroupingId() {
        return groupingId;
    }

    public JsonNode getMetadata() {
        return metadata;
    }
}
