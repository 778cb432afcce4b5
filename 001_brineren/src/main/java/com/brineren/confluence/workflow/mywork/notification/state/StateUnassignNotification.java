/*
 * Notification that a user's assignment at a workflow state was removed; it uses the unassigned
 * message key, the assignment comment as description and the action "unassigned".
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.event.ContentUnassignEvent;

public class StateUnassignNotification extends AbstractStateNotification {

	/**
	 * Typed copy of the event giving access to getAssignment; the inherited id methods keep using
	 * the base field.
	 */
	private ContentUnassignEvent event;

	public StateUnassignNotification(final ContentUnassignEvent event) {
		super(event);

		this.event = event;
	}

	@Override
	public String getItemTitle() {
		return ComalaI18nBean.getComalaI18nBean().getText(
				"com.brineren.confluence.workflow.mywork.state.unassigned.itemTitle",
				new String[] { page.getDisplayTitle(), event.getState().getName() });
	}

	@Override
	public String getDescription() {
		return event.getAssignment().getComment();
	}
	@Override
	public String getAction() {
		return "unassigned";
	}

}
