/*
 * Lets the signed-in user view and change whether they get in-app notifications for watched
 * workflow pages. doView turns editMode off for a read-only display, and doInput shows the
 * editable form. doUpdate stores the submitted flag for the authenticated user through the
 * settings manager.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;

public class UserProfileWorkflowSettingsAction extends AbstractUserProfileAction {
    protected WorkflowUserSettingsManager workflowUserSettingsManager;

    /**
     * Holds only the submitted value; the getter below reads the stored setting instead.
     */
    boolean workflowWatchingInAppNotifications;
    /**
     * Stays true unless doView ran for this request.
     */
    boolean editMode = true;

    public String doView() {
        this.editMode = false;
        return SUCCESS;
    }

    @ReadOnlyAccessBlocked
    public String doInput() {
        return SUCCESS;
    }

    @ReadOnlyAccessBlocked
    public String doUpdate() {
        // Stores the flag that was bound from the request parameter for the authenticated user.
        this.workflowUserSettingsManager.setInAppNotifyWatchedPages(getAuthenticatedUser(), workflowWatchingInAppNotifications);
        return SUCCESS;
    }

    public boolean isWorkflowWatchingInAppNotifications() {
        // Reads the saved preference rather than the field, so the form shows what is stored and
        // not what was just submitted.
        return this.workflowUserSettingsManager.isInAppNotifyWatchedPages(getAuthenticatedUser());
    }

    @ParameterSafe
    public void setWorkflowWatchingInAppNotifications(boolean workflowWatchingInAppNotifications){
        this.workflowWatchingInAppNotifications = workflowWatchingInAppNotifications;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setWorkflowUserSettingsManager(WorkflowUserSettingsManager workflowUserSettingsManager) {
        this.workflowUserSettingsManager = workflowUserSettingsManager;
    }
}
