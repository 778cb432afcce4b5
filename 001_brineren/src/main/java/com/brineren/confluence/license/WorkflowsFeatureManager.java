package com.brineren.confluence.license;

import java.util.List;

public interface WorkflowsFeatureManager {
    /**
     * Workflows app key
     */
    String WORKFLOWS_APP_KEY = "com.brineren.workflow";
    /**
     * Approvals app key
     */
    String APPROVALS_APP_KEY = "com.brineren.workflow.approvals";

    /**
     * Workflows Lite app key
     */
    String WORKFLOWS_LITE_APP_KEY = "com.brineren.cloud.approvals";

    /**
     * Each prefix, name and logo below pairs with the app key in the same position.
     */
    String WORKFLOWS_PREFIX = "workflows";
    String WORKFLOWS_LITE_PREFIX = "workflows-lite";
    String APPROVALS_PREFIX = "approvals";

    String WORKFLOWS_APP_NAME = "Comala Document Management";
    String WORKFLOWS_LITE_APP_NAME = "Comala Document Control";
    String APPROVALS_APP_NAME = "Comala Document Approval";

    String WORKFLOWS_LOGO = "adhocworkflows-logo";
    String WORKFLOWS_LITE_LOGO = "workflows_lite_logo";
    String APPROVALS_APP_LOGO = "approvals_logo";

    /**
     * Page and space keys end with a dot because they are prefixes, with more text appended to
     * form full property keys.
     */
    String PAGE_WORKFLOW_PROPERTY_KEY = "com.brineren.workflow.adhoc.";
    String PAGE_WORKFLOW_LITE_PROPERTY_KEY = "com.brineren.workflow.lite.";
    String PAGE_APPROVAL_PROPERTY_KEY = "com.brineren.workflow.approval.";
    String SPACE_WORKFLOW_PROPERTY_PREFIX = "com.brineren.workflow.production.";
    String SPACE_WORKFLOW_LITE_PROPERTY_PREFIX = "com.brineren.workflow.lite.prod.";
    String SPACE_APPROVAL_PROPERTY_PREFIX = "com.brineren.approval.production.";

    /**
     * @return the key of the plugin installed.
     */
    String getPluginKey();

    /**
     * For a given key at most one of these is true. None is true for an unrecognised key.
     */
    boolean isApprovalsApp();

    boolean isWorkflowsApp();

    boolean isWorkflowsLiteApp();

    /**
     * @return Workflow page property key for the Workflow type based on the installed app
     */
    List<String> getPageWorkflowPropertyKeys();

    /**
     * @return core page property key prefix for the Workflow types based on installed app
     */
    String getPageWorkflowPropertyKey();

    /**
     * @return Workflow space property key for the Workflow type based on the installed app.
     */
    List<String> getSpaceWorkflowPropertyKeys();

    /**
     * @return core space prefix key for the Workflow types based on installed app.
     */
    String getSpaceWorkflowPropertyKey();

    /**
     * @return true if the plugin is installed for first time instead of being updated
     */
    boolean isNewInstallation();

    /**
     * @param pluginKey key of the plugin
     * @return the app logo of the given plugin key
     */
    String getAppLogoName(String pluginKey);

    /**
     * @param pluginKey key of the plugin
     * @return the app prefix of the given plugin key
     */
    String getAppPrefix(String pluginKey);

    /**
     * @param pluginKey key of the plugin
     * @return the app name of the given plugin key
     */
    String getAppName(String pluginKey);
}
