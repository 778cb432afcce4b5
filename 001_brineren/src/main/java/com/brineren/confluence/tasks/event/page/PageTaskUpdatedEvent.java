/*
 * Page task event for a changed task that records the task as it was before the change and who
 * made the change. The assignment and unassignment events reuse it with a null old task.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

public class PageTaskUpdatedEvent extends PageTaskEvent 
								  implements TaskUpdatedEvent {

	private final PageTask oldTask;
	private final String performer;
	
	public PageTaskUpdatedEvent(Object src, Page page, PageState state, PageTask task, PageTask oldTask, String performer) {
		super(src, page, state, task);
		this.oldTask = oldTask;
		this.performer = performer;
	}
	
	@Override
	public PageTask getOldTask() {
		return oldTask;
	}

	public String getPerformer() {
		return performer;
	}
}
