/*
 * Collects a space's workflow settings into one report object in which every value is already a
 * display string. Most settings follow the same two-step rule: read the space's own value, and if
 * it equals the DEFAULT constant, read the fallback value instead and wrap it as "Default (...)".
 * This way the report shows both that the space inherits a setting and what it inherits. The
 * default view is a plain two-way choice, workflow parameters are listed one string per parameter,
 * and the five notification settings share one helper keyed by notification type.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.SpaceConfigurationData;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.WorkflowParameterManager;
import com.brineren.workflow.model.MacroTransformStatus;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("spaceConfigDataMapper")
public class SpaceConfigDataPopulator implements SupportConsoleReportDataPopulator<SpaceConfigurationData, Space> {

    /**
     * Supplies the space-level and fallback values for visibility, tasks mode, reset approval,
     * default view and published view macro.
     */
    private final WorkflowConfigurationManager configurationManager;
    private final WorkflowNotificationConfigManager notificationConfigManager;
    private final WorkflowParameterManager workflowParameterManager;
    /**
     * Format for inherited settings: the single placeholder receives the fallback value's string
     * form, so a fallback that prints as X gives "Default (X)".
     */
    private final String DEFAULT_SETTING = "Default (%s)";

    public SpaceConfigDataPopulator(WorkflowConfigurationManager configurationManager,
                                    WorkflowNotificationConfigManager workflowNotificationConfigManager,
                                    WorkflowParameterManager workflowParameterManager) {
        this.configurationManager = configurationManager;
        this.notificationConfigManager = workflowNotificationConfigManager;
        this.workflowParameterManager = workflowParameterManager;
    }

    /**
     * Each builder step calls its helper in the listed order, with one or two manager lookups per
     * setting. Nothing is shared between helpers beyond the injected managers.
     */
    @Override
    public SpaceConfigurationData populateForTarget(Space target) {
        return SpaceConfigurationData.builder()
                .workflowActivityAndDraftsVisibility(getSpaceWorkflowActivityAndDraftsVisibilityValue(target))
                .tasksMode(getSpaceTasksMode(target))
                .updateResetApproval(getResetApproval(target))
                .defaultView(getDefaultView(target))
                .publishedViewMacro(getPublishedViewMacro(target))
                .spaceParameters(getSpaceParameters(target))
                .taskAssigneeNotification(getTaskAssigneeNotification(target))
                .taskPageWatchersNotification(getTaskPageWatchersNotification(target))
                .approvalAssigneeNotification(getApprovalAssigneeNotification(target))
                .stateExpiredNotification(getStateExpiredNotification(target))
                .readConfirmationNotification(getReadConfirmationNotification(target))
                .build();
    }

    /**
     * The first lookup passes false, and only a DEFAULT answer triggers the second lookup with
     * true. Any other value is reported as its own string with no "Default" wrapper.
     */
    private String getSpaceWorkflowActivityAndDraftsVisibilityValue(Space target) {
        WorkflowVisibilityInternal spaceWorkflowVisibility = configurationManager.getHistoryVisibility(target.getKey(), false);
        String spaceText;
        if(spaceWorkflowVisibility.equals(WorkflowVisibilityInternal.DEFAULT)) {
            WorkflowVisibilityInternal workflowVisibility = configurationManager.getHistoryVisibility(target.getKey(), true);
            spaceText = String.format(DEFAULT_SETTING, workflowVisibility);
        } else {
            spaceText = String.valueOf(spaceWorkflowVisibility);
        }
        return spaceText;
    }

    /**
     * Unlike visibility, the first lookup takes the Space object itself, while the fallback lookup
     * takes the space key with true.
     */
    private String getSpaceTasksMode(Space target) {
        TasksMode spaceTasksMode = configurationManager.getTasksMode(target);
        String spaceTasksModeText;
        if(spaceTasksMode.equals(TasksMode.DEFAULT)) {
            TasksMode tasksMode = configurationManager.getTasksMode(target.getKey(), true);
            spaceTasksModeText = String.format(DEFAULT_SETTING, tasksMode);
        } else {
            spaceTasksModeText = String.valueOf(spaceTasksMode);
        }
        return spaceTasksModeText;
    }

    /**
     * Same pattern as tasks mode: a DEFAULT reset approval status is replaced by the key-based
     * lookup with true, formatted through DEFAULT_SETTING.
     */
    private String getResetApproval(Space target) {
        PageUpdateResetApprovalStatus spaceResetApproval = configurationManager.getResetApprovalStatus(target);
        String spaceResetApprovalText;
        if(spaceResetApproval.equals(PageUpdateResetApprovalStatus.DEFAULT)) {
            PageUpdateResetApprovalStatus resetApproval = configurationManager.getResetApprovalStatus(target.getKey(), true);
            spaceResetApprovalText = String.format(DEFAULT_SETTING, resetApproval);
        } else {
            spaceResetApprovalText = String.valueOf(spaceResetApproval);
        }
        return spaceResetApprovalText;
    }

    /**
     * Has no DEFAULT case: true from isViewDraftByDefault maps to "LATEST" and false to
     * "PUBLISHED".
     */
    private String getDefaultView(Space target) {
        boolean isViewDraftByDefault = configurationManager.isViewDraftByDefault(target);
        String defaultViewText;
        if(isViewDraftByDefault) {
            defaultViewText = "LATEST";
        } else {
            defaultViewText = "PUBLISHED";
        }
        return defaultViewText;
    }

    /**
     * The fallback comes from getMacroTransformEnable rather than getMacroTransformStatus, though
     * both return a MacroTransformStatus that is wrapped the same way.
     */
    private String getPublishedViewMacro(Space target) {
        MacroTransformStatus spacePublishedViewMacro = configurationManager.getMacroTransformStatus(target);
        String spacePublishedViewMacroText;
        if(spacePublishedViewMacro.equals(MacroTransformStatus.DEFAULT)) {
            MacroTransformStatus publishedViewMacro = configurationManager.getMacroTransformEnable(target.getKey(), true);
            spacePublishedViewMacroText = String.format(DEFAULT_SETTING, publishedViewMacro);
        } else {
            spacePublishedViewMacroText = String.valueOf(spacePublishedViewMacro);
        }
        return spacePublishedViewMacroText;
    }

    /**
     * Produces one line per parameter as "name (type) = value". For example, name n, type t and
     * value v give "n (t) = v", and a space for which the manager returns no parameters gives an
     * empty list.
     */
    private List<String> getSpaceParameters(Space target) {
        List<String> spaceParamsTexts = new ArrayList<>();
        List<WorkflowParameter> spaceParams = workflowParameterManager.getSpaceWorkflowsParameters(target.getKey());
        for (WorkflowParameter workflowParameter: spaceParams) {
            String SPACE_PARAM = "%s (%s) = %s";
            spaceParamsTexts.add(String.format(SPACE_PARAM, workflowParameter.getName(), workflowParameter.getType(), workflowParameter.getValue()));
        }
        return spaceParamsTexts;
    }

    /**
     * Notifications fall back differently: a DEFAULT space mode is replaced by the enabled flag
     * for that type, queried without the space. An inherited setting therefore reads "Default
     * (true)" or "Default (false)" rather than a mode name.
     */
    private String getNotificationText(Space target, NotificationType notificationType) {
        SpaceNotifications.Mode spaceNotification = notificationConfigManager.getSpaceNotificationsMode(target.getKey(), notificationType);
        String spaceNotificationText;
        if(spaceNotification.equals(SpaceNotifications.Mode.DEFAULT)) {
            boolean notificationEnabled = notificationConfigManager.isNotificationEnabled(notificationType);
            spaceNotificationText = String.format(DEFAULT_SETTING, notificationEnabled);
        } else {
            spaceNotificationText = String.valueOf(spaceNotification);
        }
        return spaceNotificationText;
    }

    /**
     * Each of the five notification getters only fixes the NotificationType passed to
     * getNotificationText.
     */
    private String getTaskAssigneeNotification(Space target) {
        return getNotificationText(target, NotificationType.TASK_ASSIGNMENT);
    }

    private String getTaskPageWatchersNotification(Space target) {
        return getNotificationText(target, NotificationType.TASK_PAGEWATCHER);
    }

    private String getApprovalAssigneeNotification(Space target) {
        return getNotificationText(target, NotificationType.APPROVAL_ASSIGNMENT);
    }

    private String getStateExpiredNotification(Space target) {
        return getNotificationText(target, NotificationType.STATE_EXPIRED);
    }

    private String getReadConfirmationNotification(Space target) {
        return getNotificationText(target, NotificationType.READ_CONFIRMATION);
    }

}
