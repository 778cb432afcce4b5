/*
 * Space-level action for populating data extractor properties. Two methods only return "success"
 * to render their views. populateWorkflowsContentProperties launches a populator task for the
 * current space and then publishes a space properties populated event. searchForNotPopulatedPages
 * launches a task that takes no space argument. The id of the launched task is kept in a field and
 * exposed through getTaskId. Access needs view permission plus either application-wide or space
 * administration. Because isSpaceRequired returns false, the actions can also be reached without a
 * space.
 */
package com.brineren.confluence.dataextractor.action;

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

public class PopulateDataExtractorPropertiesAction extends AbstractSpaceAction implements SpaceAware {

    /**
     * Set only by the two launch methods, so getTaskId depends on one of them having run first on
     * the same action instance.
     */
    private LongRunningTaskId longRunningTaskId;
    private DataExtractorManager dataExtractorManager;

    @ComponentImport
    private EventPublisher eventPublisher;

    /**
     * Entry point to the data extractor view
     * 
     * @return success
     */
    public String viewDataExtractor() {
        return "success";
    }

    /**
     * Launches a task populating the space's pages with the data extractor properties
     * and publishes a populated event
     *
     * @return success
     */
    @ReadOnlyAccessBlocked
    public String populateWorkflowsContentProperties() {

        // The space comes from the inherited space-aware state; the returned id identifies the
        // launched long-running task.
        longRunningTaskId = dataExtractorManager.launchPopulatorTaskForSpace(space);

        SpaceWorkflowPropertiesPopulatedEventImpl event = new SpaceWorkflowPropertiesPopulatedEventImpl(space);
        // The event is published as soon as the launch call returns, without waiting here for the
        // task's result.
        eventPublisher.publish(event);

        return "success";
    }

    public String searchForNotPopulatedPagesForm() {
        return "success";
    }

    @ReadOnlyAccessBlocked
    public String searchForNotPopulatedPages() {
        // The manager is not passed a space, unlike the call in
        // populateWorkflowsContentProperties.
        longRunningTaskId = dataExtractorManager.launchPopulatorTaskForNotPopulatedPages();
        return "success";
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isSpaceRequired() {
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // Inherited checks, including view permission required by isViewPermissionRequired, must
        // pass. Then either application administration or administration of this space is enough.
        // For example, a space administrator who is not an application administrator is permitted.
        return super.isPermitted() && (isConfluenceAdministrator()
                || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
    }

    /**
     * Gets the taskId of long running operation task.
     *
     * @return task id.
     */
    public String getTaskId() {
        // Valid only after a launch method has assigned longRunningTaskId in this request;
        // otherwise the field is still null.
        return longRunningTaskId.toString();
    }

    public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
        this.dataExtractorManager = dataExtractorManager;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

}
