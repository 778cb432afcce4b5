/*
 * Update event for a task being unassigned, carrying the Assignment record. It implements the same
 * TaskAssignEvent interface as assignment, so handlers for assignments receive it too, and
 * isAtTaskCreation is always false.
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

public class PageTaskUnassignEvent extends PageTaskUpdatedEvent
							 implements TaskAssignEvent {
	
	private final Assignment assignment;
	
	public PageTaskUnassignEvent(Object src, Page page, PageState state, PageTask task, Assignment assignment) {
		// The performer is read from the assignment, so assignment must not be null here; no old
		// task is kept.
		super(src, page, state, task, null, assignment.getPerformer());
		this.assignment = assignment;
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
		
		// Same layout as the assignment event: assignment date, page, task name, then the
		// assignment's text.
		StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate()))
			.append(" ").append(getContent());
		sb.append(" got task '").append(getTask().getName()).append("' ").append(assignment);
		return sb.toString();
	}

	@Override
	public boolean isAtTaskCreation() {
		return false;
	}
}
