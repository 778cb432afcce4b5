/*
 * Declares lookups of workflow data by space key (states, assignees, and whether states, due dates
 * or tasks exist), a filtered state list built from report options, pages expired by a given date
 * with a size argument, and counts of spaces and pages with a workflow.
 */
package com.brineren.confluence.workflow.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;

import java.util.Date;
import java.util.List;

public interface ApprovalsSearchService {
	
	public List<String> getSpaceStates(String spaceKey);
	
	public List<String> getFilteredSpaceStates(WorkflowReportOptions options);

	public List<String> getSpaceAssignees(String spaceKey);

	public boolean hasStates(String spaceKey);

	public boolean hasDueDate(String spaceKey);

	public boolean hasTasks(String spaceKey);

	public List<AbstractPage> getExpiredPages(Date expirationDate, int  max);

	public int getNumberOfSpacesWithWorkflow();

	public int getNumberOfPagesWithWorkflow();
}
