/*
 * Page task event for a newly created task; it adds no fields and returns the page as the abstract
 * page for TaskCreateEvent.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class PageTaskCreateEvent extends PageTaskEvent 
								implements TaskCreateEvent {

	public PageTaskCreateEvent(Object src, Page page, PageState state, PageTask task) {
		super(src, page, state, task);
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return getPage();
	}
	
	@Override
	public String toString() {
		
		if (getContent()==null || getTask()==null)
			return "";
		
		// The timestamp is the task's own date rather than an assignment or completion date, and
		// the line ends with "created" plus Activity's rendering of the task.
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(getTask().getDate()))
			.append(" ").append(getContent()).append(" ");
		sb.append("got task '").append(getTask().getName()).append("' created ")
			.append(Activity.toString(getTask()));
		return sb.toString();
	}
}
