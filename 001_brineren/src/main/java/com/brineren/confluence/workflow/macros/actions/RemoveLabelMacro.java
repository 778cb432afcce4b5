/*
 * Removes a label from the current page, or hands the removal on to the page's children when the
 * children flag is set.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.List;

/**
 * Remove label from a page in a workflow.
 */
public class RemoveLabelMacro extends AbstractLabelMacro {

	public static final String MACRO_NAME = "remove-label";

	@Override
	protected String getName() {
		return MACRO_NAME;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void doLabelAction(Label label, AbstractPage page, boolean children) throws WorkflowException {
		if (children) {
			defferLabelActionToChildren(page, label, false);
		} else {
			List<Label> labels = page.getLabels();
			// Removal is attempted only when the page already carries the label, so a missing
			// label is a no-op.
			if (labels.contains(label)) {
				labelManager.removeLabel(page, label);
			}
		}
	}

}
