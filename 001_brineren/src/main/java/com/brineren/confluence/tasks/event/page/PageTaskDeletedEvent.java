/*
 * Page task event for a removed task that keeps its own reference to the page and answers both
 * getContent and getAbstractPage from it, instead of from the inherited page accessors.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskDeletedEvent;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class PageTaskDeletedEvent extends PageTaskEvent 
								  implements TaskDeletedEvent {

	private final Page page;
	
	public PageTaskDeletedEvent(Object src, Page page, PageState state, PageTask task) {
		super(src, page, state, task);
		this.page = page;
	}
	
	/**
	 * Listeners that cast getContent to AbstractPage get this stored page, whereas
	 * TaskExtractorListener's delete handler reads the page from the state instead.
	 */
	@Override
	public ContentEntityObject getContent() {
		return page;
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return page;
	}
	
	@Override
	public String toString() {
		
		if (getContent()==null || getTask()==null)
			return "";
		
		// Timestamped with the task's own date.
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(getTask().getDate()))
			.append(" ").append(getContent()).append(" ");
		sb.append("got task '").append(getTask().getName()).append("' deleted ").append(Activity.toString(getTask()));
		return sb.toString();
	}
}
