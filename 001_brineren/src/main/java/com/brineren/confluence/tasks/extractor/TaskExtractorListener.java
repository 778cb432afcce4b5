/*
 * Turns task events into work on a content queue. Every handler finds the page the event concerns
 * and passes it to updateTasks, which queues a QueueTasksContentPropertyItem holding that page's
 * id under "content_queue". Handlers for creation, updates, due-date changes, blog post updates,
 * assignment, completion and clearing read the page from getContent. The delete handler reads it
 * from the event's PageState. Only the content id travels with the queued item.
 */
package com.brineren.confluence.tasks.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.AppfireQueueService;
import com.brineren.confluence.dataextractor.queue.model.QueueTasksContentPropertyItem;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.tasks.event.TaskDeletedEvent;
import com.brineren.confluence.tasks.event.TasksClearedEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateCreatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateDeletedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskDueDateUpdatedEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUpdatedEvent;
import com.brineren.confluence.util.WorkflowsListener;

import org.springframework.stereotype.Component;

@Component
public class TaskExtractorListener extends WorkflowsListener {

    private final AppfireQueueService appfireQueueService;

    /**
     * Passes the publisher on to WorkflowsListener.
     */
    public TaskExtractorListener(@ComponentImport EventPublisher eventPublisher, AppfireQueueService appfireQueueService) {
        super(eventPublisher);
        this.appfireQueueService = appfireQueueService;
    }

    @EventListener
    public void onTaskCreated(final TaskCreateEvent event) {
        // The cast throws ClassCastException when the content is not an AbstractPage; null content
        // passes the cast and is then skipped by updateTasks.
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskUpdated(final PageTaskUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskDueDateCreated(final PageTaskDueDateCreatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskDueDateUpdated(final PageTaskDueDateUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskDueDateDeleted(final PageTaskDueDateDeletedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onBlogTaskUpdated(final BlogPostTaskUpdatedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskAssigned(final TaskAssignEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTasksCompleted(final TaskCompleteEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTasksCleared(final TasksClearedEvent event) {
        AbstractPage content = (AbstractPage) event.getContent();
        updateTasks(content);
    }

    @EventListener
    public void onTaskDelete(final TaskDeletedEvent event) {
        // The state must not be null; its page is used here rather than getContent.
        PageState state = event.getState();
        AbstractPage content = state.getPage();
        updateTasks(content);
    }

    private void updateTasks(AbstractPage content) {
        // Events without a page queue nothing.
        if (content != null) {
            AbstractQueueContentPropertyItem queueContentPropertyItem = new QueueTasksContentPropertyItem(content.getId());
            appfireQueueService.addTask("content_queue", queueContentPropertyItem);
        }
    }


}
