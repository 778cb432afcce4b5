/*
 * Shows the page workflow builder for the page that the base page action resolves. Access needs
 * EDIT permission on that page, execute does nothing beyond answering SUCCESS, and getId hands the
 * view that page's id as a string.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;

/**
 * Shows the page workflow builder
 */
public class PageWorkflowBuilderAction extends AbstractPageAction {
	@Override
	@ReadOnlyAccessBlocked
	public String execute() {
		return SUCCESS;
	}

	@Override
	public boolean isPermitted() {
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, getPage());
	}

	public String getId() {
		return getPage().getIdAsString();
	}

}
