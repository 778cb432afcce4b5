/*
 * Notification that a task assignment was removed. It takes the same TaskAssignEvent type as the
 * assignee notification and differs in reporting the action "unassigned" and in adding no due
 * date.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskAssignEvent;

public class TaskUnassignedNotification extends AbstractTaskNotification {

    TaskAssignEvent event;

    public TaskUnassignedNotification(final TaskAssignEvent event) {
        super(event);

        this.event = event;

    }

    @Override
    public String getItemTitle() {
        return event.getTask().getName();
    }

    @Override
    public String getDescription() {
        return event.getAssignment().getComment();
    }

    @Override
    public String getAction() {
        return "unassigned";
    }

}
