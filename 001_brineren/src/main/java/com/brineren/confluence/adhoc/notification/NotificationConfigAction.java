/*
 * Serves the global notification settings page. view() and edit() only set editMode for rendering,
 * while save() writes the posted checkbox flags through WorkflowNotificationConfigManager. The
 * request fills the boolean fields through their setters before save() runs, and save() reads
 * those fields, so the setters must be called first. Which flags save() writes depends on the
 * product variant reported by WorkflowsFeatureManager and on whether the plugin checked by
 * SlackNotificationConfigManager is enabled. getNotificationConfig and getDocoUrl read the stored
 * settings and URL fields, not the posted flags.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

/**
 * Action for viewing/updating global notifications.
 */
public class NotificationConfigAction extends ConfluenceActionSupport {

    /**
     * Injected through setWorkflowNotificationConfigManager; save() and getNotificationConfig()
     * both dereference it, so it must be set before either runs.
     */
    protected WorkflowNotificationConfigManager workflowNotificationConfigManager;
    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    private WorkflowsFeatureManager workflowsFeatureManager;

    @ComponentImport
    private DarkFeatureManager darkFeatureManager;

    private SlackNotificationConfigManager slackNotificationConfigManager;

    /**
     * Posted form values. Each starts false, so a flag whose parameter is absent from the request
     * is saved as disabled when save() reaches it.
     */
    boolean taskAssigned;
    boolean taskPageWatcher;
    boolean approvalAssigned;
    boolean stateAssigned;
    boolean stateExpired;
    boolean readConfirmation;
    boolean slackNotification;

    private String confirm;
    /**
     * Stays true unless view() runs, so edit() and save() render in edit mode.
     */
    private boolean editMode = true;

    /**
     * Chosen by getDocoUrl; each of the three URLs can be replaced through its setter.
     */
    private String docoUrlCDM = "https://docs.vendor.example/cdmdc/doc/globalnotifications/56t706";
    private String docoUrlCDC = "https://docs.vendor.example/cdcdc/doc/globaladminconfig/vA6VpE";
    private String docoUrlCDA = "https://docs.vendor.example/cdadc/doc/adminguide/wW7YjI";

    /**
     * Turns off edit mode on this action instance before rendering.
     */
    public String view() {
        editMode = false;
        return SUCCESS;
    }

    public String edit() {
        return SUCCESS;
    }

    /**
     * Stores the posted flags in tiers. Every variant stores approval assignment and read
     * confirmation, and the approvals app stops there. The lite app also stores state expiry. All
     * other variants additionally store task assignment and page watcher, plus the
     * SLACK_NOTIFICATION flag when isSlackAppEnabled(). Example: in the lite app with
     * stateExpired=true and taskAssigned=true, only the approval, read-confirmation and
     * state-expired settings are written, and taskAssigned is ignored.
     */
    public String save() {
        // Effectively show the view page if there's no confirm parameter defined.
        if (confirm == null) {
            // Nothing is written here, even if flag parameters were posted.
            return SUCCESS;
        }

        workflowNotificationConfigManager.setNotificationConfig(NotificationType.APPROVAL_ASSIGNMENT, approvalAssigned);
        workflowNotificationConfigManager.setNotificationConfig(NotificationType.READ_CONFIRMATION, readConfirmation);

        // isApprovalsApp() is tested before isWorkflowsLiteApp(), so it decides the outcome if
        // both would be true.
        if (workflowsFeatureManager.isApprovalsApp()) {
            return SUCCESS;
        }

        workflowNotificationConfigManager.setNotificationConfig(NotificationType.STATE_EXPIRED, stateExpired);

        if (workflowsFeatureManager.isWorkflowsLiteApp()) {
            return SUCCESS;
        }

        workflowNotificationConfigManager.setNotificationConfig(NotificationType.TASK_ASSIGNMENT, taskAssigned);
        workflowNotificationConfigManager.setNotificationConfig(NotificationType.TASK_PAGEWATCHER, taskPageWatcher);

        // When the plugin is disabled, the stored SLACK_NOTIFICATION setting is left as it was
        // rather than set to false.
        if (isSlackAppEnabled()) {
            workflowNotificationConfigManager.setNotificationConfig(NotificationType.SLACK_NOTIFICATION, slackNotification);
        }

        return SUCCESS;
    }

    /**
     * Resolves the name through NotificationType.getByName and returns the stored global setting,
     * not the posted field of the same name.
     */
    public boolean getNotificationConfig(String notificationName) {
        return workflowNotificationConfigManager.isNotificationEnabled(NotificationType.getByName(notificationName));

    }


    /**
     * Reads the license manager's current status on every call; licenseManager must be injected
     * first.
     */
    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }


    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Delegates to SlackNotificationConfigManager.isNextupPluginEnabled(), so
     * slackNotificationConfigManager must be injected first.
     */
    public boolean isSlackAppEnabled() {
        return slackNotificationConfigManager.isNextupPluginEnabled();
    }

    public boolean isSlackAppDisabled() {
        return !isSlackAppEnabled();
    }

    /**
     * Matches app case-insensitively: "cda" or "CDA" gives docoUrlCDA, "cdc" gives docoUrlCDC, and
     * any other value falls back to docoUrlCDM. app must not be null, because equalsIgnoreCase is
     * called on it.
     */
    public String getDocoUrl(String app) {
        String url = docoUrlCDM;

        if (app.equalsIgnoreCase("cda")) {
            url = docoUrlCDA;
        } else if (app.equalsIgnoreCase("cdc")) {
            url = docoUrlCDC;
        }
        return url;
    }

    /**
     * The setters for the posted flags store values that save() reads later.
     */
    @ParameterSafe
    public void setApprovalAssigned(boolean approvalAssigned) {
        this.approvalAssigned = approvalAssigned;
    }

    @ParameterSafe
    public void setReadConfirmation(boolean readConfirmation) {
        this.readConfirmation = readConfirmation;
    }

    /**
     * save() only checks whether confirm is null and never inspects its content.
     */
    @ParameterSafe
    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    @ParameterSafe
    public void setStateExpired(boolean stateExpired) {
        this.stateExpired = stateExpired;
    }

    @ParameterSafe
    public void setTaskAssigned(boolean taskAssigned) {
        this.taskAssigned = taskAssigned;
    }

    @ParameterSafe
    public void setTaskPageWatcher(boolean taskPageWatcher) {
        this.taskPageWatcher = taskPageWatcher;
    }

    @ParameterSafe
    public void setSlackNotification(boolean slackNotification) {
        this.slackNotification = slackNotification;
    }

    public void setWorkflowNotificationConfigManager(WorkflowNotificationConfigManager workflowNotificationConfigManager) {
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    public void setSlackNotificationConfigManager(SlackNotificationConfigManager slackNotificationConfigManager) {
        this.slackNotificationConfigManager = slackNotificationConfigManager;
    }

    public void setStateAssigned(boolean stateAssigned) {
        this.stateAssigned = stateAssigned;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setDocoUrlCDM(String docoUrlCDM) {
        this.docoUrlCDM = docoUrlCDM;
    }

    public void setDocoUrlCDC(String docoUrlCDC) {
        this.docoUrlCDC = docoUrlCDC;
    }

    public void setDocoUrlCDA(String docoUrlCDA) {
        this.docoUrlCDA = docoUrlCDA;
    }

    public WorkflowNotificationConfigManager getWorkflowNotificationConfigManager() {
        return workflowNotificationConfigManager;
    }

    public AdhocWorkflowsLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        return workflowStatisticsManager;
    }

    public WorkflowsFeatureManager getWorkflowsFeatureManager() {
        return workflowsFeatureManager;
    }

    public DarkFeatureManager getDarkFeatureManager() {
        return darkFeatureManager;
    }

    public SlackNotificationConfigManager getSlackNotificationConfigManager() {
        return slackNotificationConfigManager;
    }

    public boolean isTaskAssigned() {
        return taskAssigned;
    }

    public boolean isTaskPageWatcher() {
        return taskPageWatcher;
    }

    public boolean isApprovalAssigned() {
        return approvalAssigned;
    }

    public boolean isStateAssigned() {
        return stateAssigned;
    }

    public boolean isStateExpired() {
        return stateExpired;
    }

    public boolean isReadConfirmation() {
        return readConfirmation;
    }

    public boolean isSlackNotification() {
        return slackNotification;
    }

    public String getConfirm() {
        return confirm;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getDocoUrlCDM() {
        return docoUrlCDM;
    }

    public String getDocoUrlCDC() {
        return docoUrlCDC;
    }

    public String getDocoUrlCDA() {
        return docoUrlCDA;
    }
}
