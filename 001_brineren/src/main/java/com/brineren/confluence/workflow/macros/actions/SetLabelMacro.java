/*
 * Adds a workflow action's label to the page through the label manager or, when children is set,
 * hands the label and true to the inherited defferLabelActionToChildren instead.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Add label to a page in a workflow.
 */
public class SetLabelMacro extends AbstractLabelMacro {

	public static final String MACRO_NAME = "set-label";

	@Override
	protected String getName() {
		return MACRO_NAME;
	}

	@Override
	public void doLabelAction(Label label, AbstractPage page, boolean children) throws WorkflowException {
		if (children) {
			defferLabelActionToChildren(page, label, true);
		} else {
			// Without children, only this page receives the label.
			labelManager.addLabel(page, label);
		}
	}

}
