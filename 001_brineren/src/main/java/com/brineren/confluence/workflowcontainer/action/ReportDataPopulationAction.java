/*
 * Space-level action that starts report data populator tasks through DataExtractorManager and
 * keeps the returned task id for the progress view. One entry populates workflow content
 * properties for the current space and publishes a space event; another searches for pages not yet
 * populated, without an event. The form methods only render views.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowPropertiesPopulatedEventImpl;

public class ReportDataPopulationAction extends AbstractSpaceAction implements SpaceAware 
{
	private LongRunningTaskId longRunningTaskId;
	
	private DataExtractorManager dataExtractorManager;

	@ComponentImport
	private EventPublisher eventPublisher;
	
	public String reportDataPopulation() {
		return "success";
	}

	@ReadOnlyAccessBlocked
	public String populateWorkflowsContentProperties() {
		// The manager starts the task and returns its id, which getTaskId later exposes.
		longRunningTaskId = dataExtractorManager.launchPopulatorTaskForSpace(space);
    	// Publish the event
    	SpaceWorkflowPropertiesPopulatedEventImpl event = new SpaceWorkflowPropertiesPopulatedEventImpl(space);
    	// Published right after launch, on the same request.
    	eventPublisher.publish(event);
		return "success";
	}
	

	public String searchForNotPopulatedPagesForm() {
		return "success";
	}
	
	@ReadOnlyAccessBlocked
	public String searchForNotPopulatedPages() {
		// No space is passed, unlike the space population above, and no event is published.
		longRunningTaskId = dataExtractorManager.launchPopulatorTaskForNotPopulatedPages();
		return "success";
	}
	private boolean isConfluenceAdministrator()
	{
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
				PermissionManager.TARGET_APPLICATION);
	}

	public boolean isSpaceRequired()
	{
		// No space is required, so the search for pages not yet populated can run without one.
		return false;
	}

	public boolean isViewPermissionRequired()
	{
		return true;
	}
	
	@Override
	public boolean isPermitted()
	{
		// Access needs the base checks plus administer permission on the application or on this
		// space.
		return super.isPermitted() && (isConfluenceAdministrator() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
	}

	/**
	 * Expose the task id for the UI to consume.  This method will only be called if a
	 * long running task was actually launched.
	 *
	 * @return The task id to track the populator's progress
	 */
	public String getTaskId()
	{
		// Valid only after one of the launch methods has set the id.
		return longRunningTaskId.toString();
	}




	public void setDataExtractorManager(DataExtractorManager dataExtractorManager) 
	{
		this.dataExtractorManager = dataExtractorManager;
	}
	
	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

}
