/*
 * A Confluence space action that shows and starts the background task that attaches activity for a
 * space. view loads the current AttachActivityTaskRecord for the space key. createAttachActivity
 * loads the same record and, unless the status is IN_PROGRESS, gathers the ids of pages with
 * workflows and starts an AttachActivityTask through LongRunningTaskManager. It then stores the
 * new task id on the record. The getters read that record to drive the page, so one of the two
 * entry methods must run first. Access needs view permission on the space, plus either application
 * or space administration.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTask;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.Date;
import java.util.List;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachActivityAction extends AbstractSpaceAction implements SpaceAware {

    private static final Logger log = LoggerFactory.getLogger(AttachActivityAction.class);
    private DefaultCloudMigrationContentService defaultCloudMigrationContentService;

    @ComponentImport
    private LongRunningTaskManager longRunningTaskManager;

    /**
     * Set by view or createAttachActivity on each request. The status getters dereference it
     * without a null check.
     */
    private AttachActivityTaskRecord record;
    @ComponentImport
    private XsrfTokenGenerator xsrfTokenGenerator;
    private ReadWriteTransactionService readWriteTransactionService;

    private ComalaI18nBean comalaI18nBean;

    @ComponentImport
    private GlobalSettingsManager globalSettingsManager;

    @ComponentImport
    private DarkFeatureManager darkFeatureManager;

    /**
     * Only loads the status; it never starts a task.
     */
    public String view() {
        this.record = defaultCloudMigrationContentService.getStatus(getSpaceKey());

        return SUCCESS;
    }

    @ReadOnlyAccessBlocked
    public String createAttachActivity() {
        // When this dark feature is on for all users, a space without a home page stops with ERROR
        // before any status lookup. orElse(false) treats an absent flag value as off.
        if (darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.MIGRATION_SINGLE_ATTACHMENT_HOME_SPACE_DOC_ACTIVITY).orElse(false)) {
            if (space.getHomePage() == null) {
                log.error("There is no home page for space {}",getSpaceKey());
                return ERROR;
            }
        }
        this.record = defaultCloudMigrationContentService.getStatus(getSpaceKey());
        // A new task starts only when the stored status is not IN_PROGRESS. A second request while
        // a task runs returns SUCCESS with the existing record, while any other status, such as
        // NOT_RUN or FAIL, allows a fresh start.
        if (!AttachActivityTaskStatus.IN_PROGRESS.equals(this.record.getStatus())) {
            // The ids of pages that carry workflows are collected here, before the task starts,
            // and passed to it as a fixed list.
            List<Long> pagesWithWorkflowIds = defaultCloudMigrationContentService.getPagesWithWorkflow(this.space.getId());
            LongRunningTask attachCSVTask = new AttachActivityTask(getSpaceKey(), this.record, defaultCloudMigrationContentService, readWriteTransactionService, comalaI18nBean, pagesWithWorkflowIds, darkFeatureManager);

            // The task is started for the user held in WorkflowAuthenticatedUserThreadLocal.
            LongRunningTaskId longRunningTaskId = this.longRunningTaskManager.startLongRunningTask(
                    WorkflowAuthenticatedUserThreadLocal.get(),
                    attachCSVTask);
            if (longRunningTaskId != null) {
                // The id set on this record is what getTaskId and getJobLink return when the page
                // renders.
                this.record.setLongRunningTaskId(longRunningTaskId.toString());
            } else {
                log.debug("Space CSV attachment task did not start, no long running task id was identified for the space:" + this.space.getKey());
            }
        }

        return SUCCESS;
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // Both checks run after super.isPermitted(). A user may be an application administrator or
        // an administrator of this space; either one is enough.
        return super.isPermitted() && (isConfluenceAdministrator() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, this.space));
    }

    public String getTaskId() {
        return this.record.getLongRunningTaskId() != null ? this.record.getLongRunningTaskId() : null;
    }

    public boolean getIsNotRunStatus() {
        return AttachActivityTaskStatus.NOT_RUN.equals(this.record.getStatus());
    }

    public boolean getIsInProgressStatus() {
        return AttachActivityTaskStatus.IN_PROGRESS.equals(this.record.getStatus());
    }

    public boolean getIsInFailStatus() {
        return AttachActivityTaskStatus.FAIL.equals(this.record.getStatus());
    }

    public Date getStartDate() {
        if (record != null && this.record.getStartedTimestamp() != null) {
            // The stored start value is taken as epoch milliseconds, as the Date(long) constructor
            // expects.
            return new Date(this.record.getStartedTimestamp());
        }
        return null;
    }

    public String getDuration() {
        if (record != null && this.record.getStartedTimestamp() != null && this.record.getEndedTimestamp() != null) {
            // Reports whole seconds using integer division. For example, a start of 1000 and an
            // end of 4500 ms gives 3500 / 1000, which is "3". Null is returned until both
            // timestamps exist.
            return "" + (this.record.getEndedTimestamp() - this.record.getStartedTimestamp()) / 1000;
        }
        return null;
    }

    public String getJobLink() {
        // Joins the base URL, the long-running task page, the task id and a fresh XSRF token into
        // one link.
        return globalSettingsManager.getGlobalSettings().getBaseUrl() + "/longrunningtask.action?taskId=" + getTaskId() + "&atl_token=" + getAtlToken();
    }

    private String getAtlToken() {
        // The token is generated for the current servlet request, so this works only while a
        // request is being handled.
        return xsrfTokenGenerator.generateToken(ServletActionContext.getRequest());
    }

    /**
     * Collaborators are injected through these setters. None of them is null-checked, so each must
     * be set before view or createAttachActivity runs.
     */
    public void setDefaultCloudMigrationContentService(DefaultCloudMigrationContentService defaultCloudMigrationContentService) {
        this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    }

    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public void setXsrfTokenGenerator(XsrfTokenGenerator xsrfTokenGenerator) {
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }

    public void setReadWriteTransactionService(ReadWriteTransactionService readWriteTransactionService) {
        this.readWriteTransactionService = readWriteTransactionService;
    }

    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }

    public void setGlobalSettingsManager(GlobalSettingsManager globalSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }
}
