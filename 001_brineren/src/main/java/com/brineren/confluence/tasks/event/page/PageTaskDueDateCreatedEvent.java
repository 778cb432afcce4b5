/*
 * Page task event for a due date added to a task, keeping the task as it was before the change; it
 * extends PageTaskEvent rather than PageTaskUpdatedEvent, so it carries no performer.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

public class PageTaskDueDateCreatedEvent extends PageTaskEvent 
								    implements TaskUpdatedEvent {

	private final PageTask oldTask;
	
	public PageTaskDueDateCreatedEvent(Object src, Page page, PageState state, PageTask task, PageTask oldTask) {
		super(src, page, state, task);
		this.oldTask = oldTask;
	}
	
	@Override
	public PageTask getOldTask() {
		return oldTask;
	}
}
