// Stand-in for the in-app notification plugin's builder of a notification.
package com.atlassian.mywork.model;

import org.codehaus.jackson.JsonNode;

public class NotificationBuilder {
    String application;
    String entity;
    String action;
    String title;
    String itemTitle;
    String description;
    String url;
    String itemUrl;
    String iconUrl;
    String globalId;
    String groupingId;
    JsonNode metadata;

    /** the application the notification comes from */
    public NotificationBuilder application(String application) {
        this.application = application;
        return this;
    }

    /** the kind of item, such as "page" or "task" */
    public NotificationBuilder entity(String entity) {
        this.entity = entity;
        return this;
    }

    /** what happened to the item, such as "assigned" */
    public NotificationBuilder action(String action) {
        this.action = action;
        return this;
    }

    /** the title of the group the notification shows in */
    public NotificationBuilder title(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder itemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public NotificationBuilder description(String description) {
        this.description = description;
        return this;
    }

    /** the address of the group (such as the page) */
    public NotificationBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** the address of the item */
    public NotificationBuilder itemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
        return this;
    }

    public NotificationBuilder iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    /** the item's id: a later notification with the same id stands for the same item */
    public NotificationBuilder globalId(String globalId) {
        this.globalId = globalId;
        return this;
    }

    /** notifications with the same grouping id show together */
    public NotificationBuilder groupingId(String groupingId) {
        this.groupingId = groupingId;
        return this;
    }

    public NotificationBuilder metadata(JsonNode metadata) {
        this.metadata = metadata;
        return this;
    }

    public Notification build() {
        return new Notification(this);
    }
}
