/*
 * Notification that a task was edited; the text describing the change is passed in by the caller
 * rather than read from the event.
 */
package com.brineren.confluence.workflow.mywork.notification.task;

import com.brineren.workflow.event.TaskUpdatedEvent;

public class TaskUpdatedNotification extends AbstractTaskNotification {

    TaskUpdatedEvent event;
    /**
     * Returned as-is by getDescription, including null if the caller passed null.
     */
    String updateDescription;

    public TaskUpdatedNotification(final TaskUpdatedEvent event, final String updateDescription)
    {
        super(event);

        this.event =  event;
        this.updateDescription = updateDescription;
    }

    @Override
	public String getItemTitle() {
        return event.getTask().getName();
	}

	@Override
    public String getDescription() {
		return updateDescription;
	}

	@Override
	public String getAction() {
		return "update";
	}
}
