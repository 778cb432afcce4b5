/*
 * Confluence user-profile action that builds a report of pending read acknowledgements for the
 * user from getUser() and the current request. The report manager is injected through its setter
 * and must be set before execute runs. Execute fills the report that getReport then exposes, while
 * view returns success without building it.
 */
package com.brineren.confluence.readack.actions;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.ReadAckReportManager;
import com.brineren.confluence.readack.reports.model.ReadAckReport;

/**
 * Displays the list of pages pending acknowledgement for the user.
 */
public class ReadAckUserProfileAction extends AbstractUserProfileAction {

	/**
	 * Holds the text of the pending page status and is exposed through a static getter. The field
	 * is static but not final.
	 */
	public static String PAGE_STATUS_PENDING = ReadAckStatusType.PageStatusType.PENDING.toString();

	private ReadAckReport report;
 	private ReadAckReportManager readAckReportManager;

	public String view() {
		return SUCCESS;
	}

	@Override
	public String execute() throws Exception {

        report = readAckReportManager.createUserPendingReadAcksReport(getUser(), getCurrentRequest());

		return SUCCESS;
	}

	public void setReport(ReadAckReport report) {
		this.report = report;
	}

	public static String getPageStatusPending() {
		return PAGE_STATUS_PENDING;
	}

	public ReadAckReport getReport() {
		return report;
	}

	public void setReadAckReportManager(ReadAckReportManager readAckReportManager) {
		this.readAckReportManager = readAckReportManager;
	}
}
