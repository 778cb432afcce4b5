/*
 * Update event for an assignment made on a page task, carrying the Assignment record and whether
 * the assignment happened while the task was being created. Because it extends
 * PageTaskUpdatedEvent, listeners for that class receive it as well. For TaskAssignEvent it
 * returns the task as the Assignable and the page as the abstract page.
 */
package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class PageTaskAssignEvent extends PageTaskUpdatedEvent
							 implements TaskAssignEvent {
	
	private final Assignment assignment;
	private final boolean atTaskCreation;
	
	public PageTaskAssignEvent(Object src, Page page, PageState state, PageTask task, Assignment assignment, boolean atTaskCreation) {
		// No old task is recorded, so getOldTask returns null; the performer is read from the
		// state, so state must not be null.
		super(src, page, state, task, null, state.getPerformer());
		this.assignment = assignment;
		this.atTaskCreation = atTaskCreation;
	}
	
	@Override
	public Assignable getAssignable() {
		return getTask();
	}
	
	@Override
	public Assignment getAssignment() {
		return assignment;
	}
	
	@Override
	public AbstractPage getAbstractPage() {
		return getPage();
	}
	
	@Override
	public String toString() {
		
		if (getContent()==null || getTask()==null || assignment==null)
			return "";
		
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate()))
			.append(" ").append(getContent());
		sb.append(" got task '").append(getTask().getName()).append("' ").append(assignment);
		return sb.toString();
	}

	@Override
	public boolean isAtTaskCreation() {
		return atTaskCreation;
	}
}
