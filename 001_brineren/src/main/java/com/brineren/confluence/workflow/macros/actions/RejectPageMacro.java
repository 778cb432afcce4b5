/*
 * Runs the page-approval flow with the approve flag false, so the page is rejected.
 */
package com.brineren.confluence.workflow.macros.actions;

/**
 * Reject a page.
 */
public class RejectPageMacro extends ApprovePageMacro {

	@Override
	protected String getName() {
		return "reject-page";
	}

	@Override
	protected boolean getApproveFlag() {
		return false;
	}
}
