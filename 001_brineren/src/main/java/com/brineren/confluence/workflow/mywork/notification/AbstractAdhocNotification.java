package com.brineren.confluence.workflow.mywork.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.workflow.event.WorkflowEvent;

/**
 * An in-app notification about a workflow event of a page or blog post: the item (a state or a task of the page)
 * it is about, what happened to it, and where it is shown.
 */
public abstract class AbstractAdhocNotification {

    protected final WorkflowEvent event;

    /**
     * The page or blog post of the event.
     */
    protected final AbstractPage page;

    protected AbstractAdhocNotification(final WorkflowEvent event) {
        this.event = event;
        this.page = (AbstractPage) event.getContent();
    }

    /**
     * The kind of item: "state" or "task".
     */
    public abstract String getEntity();

    /**
     * What happened to the item, such as "assigned".
     */
    public abstract String getAction();

    public abstract String getItemTitle();

    public abstract String getDescription();

    /**
     * The icon's path below the base URL.
     */
    public abstract String getIconUrlPath();

    /**
     * Notifications with the same id stand for the same item.
     */
    public abstract String globalId();

    /**
     * Notifications with the same grouping id show together.
     */
    public abstract String getGroupingId();

    /**
     * The title of the group: the page's title.
     */
    public String getTitle() {
        return page.getDisplayTitle();
    }

    /**
     * The page's path below the base URL.
     */
    public String getUrlPath() {
        return page.getUrlPath();
    }

    /**
     * The item's path below the base URL for the user: the page's.
     */
    public String getItemUrlPath(final String toUser) {
        return page.getUrlPath();
    }

    public MyworkWorkflowMetadata getMetadata(final String toUser) {
        final MyworkWorkflowMetadata metadata = new MyworkWorkflowMetadata();
        metadata.setUser(toUser);
        metadata.setSpaceKey(page.getSpaceKey());
        metadata.setState(event.getState() == null ? null : event.getState().getName());
        return metadata;
    }
}
