/*
 * Notification that a workflow task was completed, using the task's own comment as description.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskCompleteEvent;

public class TaskCompletedNotification extends AbstractTaskNotification {

    TaskCompleteEvent event;

    public TaskCompletedNotification(final TaskCompleteEvent event) {
        super(event);

        this.event = event;

    }

    @Override
    public String getItemTitle() {
        return event.getTask().getName();
    }

    @Override
    public String getDescription() {
        return event.getTask().getComment();
    }

    @Override
    public String getAction() {
        return "completed";
    }

    /**
     * Replaces the base link with the page's URL path, carrying no task parameter.
     */
    @Override
    public String getItemUrlPath(final String toUser) {
        return page.getUrlPath();
    }

}
