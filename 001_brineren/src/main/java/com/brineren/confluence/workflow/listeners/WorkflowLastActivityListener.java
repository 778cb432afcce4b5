/*
 * Keeps a cache of each page's or blog post's latest activity time current by stamping the current
 * time whenever a workflow event, or a page or blog post create or update event, arrives. Workflow
 * events count only when they carry AbstractPage content. Content events pass their content
 * through directly. The event publisher is handed to the WorkflowsListener base class.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.workflow.event.WorkflowEvent;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class WorkflowLastActivityListener extends WorkflowsListener {

    protected final ActivityManager activityManager;

    public WorkflowLastActivityListener(final @ComponentImport EventPublisher eventPublisher, final ActivityManager activityManager) {
        super(eventPublisher);
        this.activityManager = activityManager;
    }

    @EventListener
    public void workflowEvent(final WorkflowEvent event) {
        // Workflow events with no content or with non-page content are ignored. The stored time is
        // the moment of handling, not a time taken from the event.
        if (event.getContent() != null && event.getContent() instanceof AbstractPage)
            activityManager.setRecentActivityDateCache((AbstractPage) event.getContent(), new Date());
    }

    @EventListener
    public void pageCreatedEvent(final PageCreateEvent event) {
        confluenceContentEvent(event);
    }

    @EventListener
    public void blogCreateEvent(final BlogPostCreateEvent event) {
        confluenceContentEvent(event);
    }

    @EventListener
    public void pageUpdatedEvent(final PageUpdateEvent event) {
        confluenceContentEvent(event);
    }

    @EventListener
    public void blogUpdatedEvent(final BlogPostUpdateEvent event) {
        confluenceContentEvent(event);
    }

    /**
     * Shared by the four create and update listeners; it is protected so that subclasses can
     * change how content events are recorded.
     */
    protected void confluenceContentEvent(final ContentEvent event) {
        activityManager.setRecentActivityDateCache(event.getContent(), new Date());
    }
}
