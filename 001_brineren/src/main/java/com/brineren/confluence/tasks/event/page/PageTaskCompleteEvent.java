/*
 * Page task event for a completed task that carries the TaskCompletion record along with the page,
 * state and task, and returns the page as the abstract page for TaskCompleteEvent consumers.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class PageTaskCompleteEvent extends PageTaskEvent 
								   implements TaskCompleteEvent {

	private final TaskCompletion completion;
	
	public PageTaskCompleteEvent(Object src, Page page, PageState state, PageTask task, TaskCompletion completion) {
		super(src, page, state, task);
		this.completion = completion;
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return getPage();
	}

	@Override
	public TaskCompletion getCompletion() {
		return completion;
	}
	
	@Override
	public String toString() {
		
		// Any missing piece yields an empty string; otherwise the line reads the completion date,
		// the page, "got task 'name'" and then the completion's own text.
		if (getContent()==null || getTask()==null || completion==null)
			return "";
		
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(completion.getDate())).append(" ")
			.append(getContent()).append(" ");
		sb.append("got task '").append(getTask().getName()).append("' ")
			.append(completion.toString());
		return sb.toString();
	}
}
