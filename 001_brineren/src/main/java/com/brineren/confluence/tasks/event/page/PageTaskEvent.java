/*
 * Base page event for task changes. It holds the PageState and PageTask given at construction and
 * returns the page as an AbstractPage, which subclasses either reuse or override for their task
 * event interfaces.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

public class PageTaskEvent extends PageEvent {

	private final PageState state;
	private final PageTask task;
	
	public PageTaskEvent(Object src, Page page, PageState state, PageTask task) {
		super(src, page, false);
		this.state = state;
		this.task = task;
	}

	public PageState getState() {
		return state;
	}

	public PageTask getTask() {
		return task;
	}
	
	public AbstractPage getAbstractPage() {
		return getPage();
	}
}
