/*
 * Shared base for the web-item conditions below. It holds the four workflow collaborators each
 * subclass receives through its constructor and reads the page and user out of the rendering
 * context. Subclasses implement shouldDisplay, and those that take descriptor parameters override
 * init and call super first.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Map;

public abstract class AbstractPageWorkflowCondition implements Condition {
	protected final WorkflowContainerManager workflowContainerManager;
	protected final AdhocWorkflowManager adhocWorkflowManager;
	protected final WorkflowConfigurationManager workflowConfigurationManager;
	protected final WorkflowPermissionManager workflowPermissionManager;

	public AbstractPageWorkflowCondition(WorkflowContainerManager workflowContainerManager,
																			 AdhocWorkflowManager adhocWorkflowManager,
																			 WorkflowConfigurationManager workflowConfigurationManager,
																			 WorkflowPermissionManager workflowPermissionManager) {
		this.workflowContainerManager = workflowContainerManager;
		this.adhocWorkflowManager = adhocWorkflowManager;
		this.workflowConfigurationManager = workflowConfigurationManager;
		this.workflowPermissionManager = workflowPermissionManager;
	}


	/**
	 * Ignores its parameters, so conditions without descriptor settings need no override.
	 */
	@Override
	public void init(Map<String, String> params) throws PluginParseException {

	}

	/**
	 * Reads the "page" context entry. A missing entry gives null, which most subclasses check
	 * before use, and a value that is not an AbstractPage throws ClassCastException.
	 */
	protected AbstractPage getPage(Map<String, Object> context) {
		return (AbstractPage) context.get("page");
	}

	/**
	 * Reads the "user" context entry the same way, giving null when it is absent.
	 */
	protected ConfluenceUser getRemoteUser(Map<String, Object> context) {
		return (ConfluenceUser) context.get("user");
	}
}
