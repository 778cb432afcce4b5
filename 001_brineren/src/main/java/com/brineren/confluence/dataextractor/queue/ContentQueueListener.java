/*
 * Event listener that only queues work. Each handler takes the content from the event and checks
 * it. For pages and blog posts, it adds small items carrying just the content id to the shared
 * queue named by ContentQueueFlushJob.CONTENT_QUEUE. No property is written here; the writing
 * happens later, when the queued items are flushed.
 */
package com.brineren.confluence.dataextractor.queue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.queue.model.QueueReadAckContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.model.QueueWorkflowsContentPropertyItem;
import com.brineren.confluence.dataextractor.queue.model.QueueWorkflowsParametersContentPropertyItem;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.event.readack.ReadAckEvent;

import org.springframework.stereotype.Component;

/**
 * Adds the content's id to "content_queue" when its workflow data changes: every workflow event
 * (states, approvals, assignments, tasks) queues the workflows and parameters properties, every read-ack event
 * the read-ack property. The queue runs them later (ContentQueueFlushJob).
 */
@Component
public class ContentQueueListener extends WorkflowsListener {

    /**
     * Shared with ContentQueueFlushJob, which drains the same named queue.
     */
    private final AppfireQueueService appfireQueueService;

    public ContentQueueListener(@ComponentImport EventPublisher eventPublisher, AppfireQueueService appfireQueueService) {
        super(eventPublisher);
        this.appfireQueueService = appfireQueueService;
    }

    @EventListener
    public void onWorkflowEvent(final WorkflowEvent event) {
        ContentEntityObject content = event.getContent();
        // Any other content, and a null content, is ignored, because instanceof is false for both.
        if (content instanceof AbstractPage) {
            // Two separate items are queued, so the workflows and parameters properties are
            // updated independently. Each item holds only the id, not the event data.
            appfireQueueService.addTask(ContentQueueFlushJob.CONTENT_QUEUE, new QueueWorkflowsContentPropertyItem(content.getId()));
            appfireQueueService.addTask(ContentQueueFlushJob.CONTENT_QUEUE, new QueueWorkflowsParametersContentPropertyItem(content.getId()));
        }
    }

    @EventListener
    public void onReadAckEvent(final ReadAckEvent event) {
        ContentEntityObject content = event.getContent();
        if (content instanceof AbstractPage) {
            // Read-ack events queue only the read-ack item; the workflows properties are not
            // touched.
            appfireQueueService.addTask(ContentQueueFlushJob.CONTENT_QUEUE, new QueueReadAckContentPropertyItem(content.getId()));
        }
    }
}
