/*
 * Notification that a user was assigned at a workflow state; the title is a localized message
 * filled with the page title and state name, and the description is the assignment comment.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.event.ContentAssignEvent;

public class StateAssigneeNotification extends AbstractStateNotification {

	/**
	 * Narrower copy of the event so getAssignment is reachable; the base class still reads its own
	 * inherited field.
	 */
	protected ContentAssignEvent event;

	public StateAssigneeNotification(final ContentAssignEvent event) {
		super(event);

		this.event = event;
	}

	@Override
	public String getItemTitle() {
		return ComalaI18nBean.getComalaI18nBean().getText(
				"com.brineren.confluence.workflow.mywork.state.assigned.itemTitle",
				new String[] { page.getDisplayTitle(), event.getState().getName() });
	}

	@Override
	public String getDescription() {
		return event.getAssignment().getComment();
	}

	@Override
	public String getAction() {
		return "assigned";
	}

}
