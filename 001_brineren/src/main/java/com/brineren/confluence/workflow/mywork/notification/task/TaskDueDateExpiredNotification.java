/*
 * Notification that a task's due date has passed; it reuses the task base for ids, icon, metadata
 * and link, and reports the task name, the task's comment and the action "dueDateExpire".
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskDueDateExpiredEvent;

public class TaskDueDateExpiredNotification extends AbstractTaskNotification {

    TaskDueDateExpiredEvent event;

    public TaskDueDateExpiredNotification(TaskDueDateExpiredEvent event) {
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
		return "dueDateExpire";
	}
}
