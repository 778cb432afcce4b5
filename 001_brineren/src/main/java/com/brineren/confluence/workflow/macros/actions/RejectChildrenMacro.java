package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * {@code reject-children} macro.
 * <p>
 * Similar to the {@code reject-page} macro except the rejection is applied to 
 * all the direct children of the page.
 */
public class RejectChildrenMacro extends RejectPageMacro {

	@Override
	protected void approve(String approvalName, String comment,
			AbstractPage page, boolean approved) throws WorkflowException {
		// Same Page-only rule as approve-children. The exception is caught and logged by
		// ApprovePageMacro.execute.
		if (!(page instanceof Page)) {
			throw new WorkflowException(
					"{reject-children} can only be used on Pages");
		}
		// Unlike approve-children, no target state is passed, and the approved flag is ignored.
		approvalManager.queueRejectChildren(page, approvalName, comment);
	}

	@Override
	protected String getName() {
		return "reject-children";
	}
}
