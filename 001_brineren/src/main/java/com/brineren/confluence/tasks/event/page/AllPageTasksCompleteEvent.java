/*
 * Page event that pairs a page with a PageState and returns that state through
 * AllTasksCompleteEvent; it holds no task and uses the two-argument PageEvent constructor.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;

public class AllPageTasksCompleteEvent extends PageEvent implements AllTasksCompleteEvent {
	
	private final PageState state;
	
	public AllPageTasksCompleteEvent(Object src, Page page, PageState state) {
		super(src, page);
		this.state = state;
	}
	
	@Override
	public PageState getState() {
		return state;
	}
}
