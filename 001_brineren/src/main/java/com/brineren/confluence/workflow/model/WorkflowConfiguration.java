/*
 * Holds the global workflow settings as a serializable bean with a getter and setter for each
 * field. Two rules gate where features apply, each pairing a restricted flag with a list of space
 * keys: isSpaceWorkflowsAllowed and isPageApprovalsAllowed combine the flag with the private
 * contains check. The array setters turn null into an empty array. The remaining fields are plain
 * values, stored without checks.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The global workflow settings: where page approvals and space workflows are allowed, the loop
 * protection limits, and the product information shown on the admin screens.
 */
public class WorkflowConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Start values of thresholdInSeconds and maxEvents below, kept until their setters are called.
     */
    public static final int DEFAULT_THRESHOLD_IN_SECONDS = 60;
    public static final int DEFAULT_MAX_EVENTS = 50;

    private boolean pageApprovalsRestricted;
    /**
     * Starts as an empty array, so the getter returns a non-null array even if the setter is never
     * called.
     */
    private String[] pageApprovalsSpaceKeys = new String[0];
    private boolean spaceWorkflowRestricted;
    private String[] spaceWorkflowSpaceKeys = new String[0];
    private int thresholdInSeconds = DEFAULT_THRESHOLD_IN_SECONDS;
    private int maxEvents = DEFAULT_MAX_EVENTS;
    private String version;
    private String pluginVersion;
    private int pluginVersionNumber;
    private String workflowVersionName;
    private String workflowVersionNumber;
    private String workflowLogo;
    private String workflowAuthor;
    private boolean showWelcome;
    private String welcomeUrl;
    private int confluenceUsers;

    /**
     * Allowed everywhere unless restricted, and then only in the listed spaces.
     */
    public boolean isSpaceWorkflowsAllowed(String spaceKey) {
        // Unrestricted gives true for any key, even null. Restricted with keys {"DOC"} gives true
        // for "DOC" but false for "HR" and for null.
        return !spaceWorkflowRestricted || contains(spaceWorkflowSpaceKeys, spaceKey);
    }

    public boolean isPageApprovalsAllowed(String spaceKey) {
        // Same rule as for space workflows, using the page approval flag and keys.
        return !pageApprovalsRestricted || contains(pageApprovalsSpaceKeys, spaceKey);
    }

    public boolean isPageApprovalsAllowed(AbstractPage page) {
        // A null page gives false even when approvals are unrestricted, unlike the String
        // overload, where a null key passes when unrestricted.
        return page != null && isPageApprovalsAllowed(page.getSpaceKey());
    }

    private static boolean contains(String[] spaceKeys, String spaceKey) {
        // A null key or null array gives false. Matching uses String.equals, so it is
        // case-sensitive: "doc" does not match "DOC".
        return spaceKey != null && spaceKeys != null && Arrays.asList(spaceKeys).contains(spaceKey);
    }

    public boolean getPageApprovalsRestricted() {
        return pageApprovalsRestricted;
    }

    public void setPageApprovalsRestricted(boolean pageApprovalsRestricted) {
        this.pageApprovalsRestricted = pageApprovalsRestricted;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change these settings.
     */
    public String[] getPageApprovalsSpaceKeys() {
        return pageApprovalsSpaceKeys;
    }

    public void setPageApprovalsSpaceKeys(String[] pageApprovalsSpaceKeys) {
        // Null becomes an empty array. Any other array is stored as given, so the caller's later
        // changes to it show here.
        this.pageApprovalsSpaceKeys = pageApprovalsSpaceKeys == null ? new String[0] : pageApprovalsSpaceKeys;
    }

    public boolean getSpaceWorkflowRestricted() {
        return spaceWorkflowRestricted;
    }

    public void setSpaceWorkflowRestricted(boolean spaceWorkflowRestricted) {
        this.spaceWorkflowRestricted = spaceWorkflowRestricted;
    }

    public String[] getSpaceWorkflowSpaceKeys() {
        return spaceWorkflowSpaceKeys;
    }

    public void setSpaceWorkflowSpaceKeys(String[] spaceWorkflowSpaceKeys) {
        this.spaceWorkflowSpaceKeys = spaceWorkflowSpaceKeys == null ? new String[0] : spaceWorkflowSpaceKeys;
    }

    public int getThresholdInSeconds() {
        return thresholdInSeconds;
    }

    /**
     * No range check: zero or negative values are stored as they are.
     */
    public void setThresholdInSeconds(int thresholdInSeconds) {
        this.thresholdInSeconds = thresholdInSeconds;
    }

    public int getMaxEvents() {
        return maxEvents;
    }

    /**
     * Stored without a check, like the threshold.
     */
    public void setMaxEvents(int maxEvents) {
        this.maxEvents = maxEvents;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public int getPluginVersionNumber() {
        return pluginVersionNumber;
    }

    public void setPluginVersionNumber(int pluginVersionNumber) {
        this.pluginVersionNumber = pluginVersionNumber;
    }

    public String getWorkflowVersionName() {
        return workflowVersionName;
    }

    public void setWorkflowVersionName(String workflowVersionName) {
        this.workflowVersionName = workflowVersionName;
    }

    public String getWorkflowVersionNumber() {
        return workflowVersionNumber;
    }

    public void setWorkflowVersionNumber(String workflowVersionNumber) {
        this.workflowVersionNumber = workflowVersionNumber;
    }

    public String getWorkflowLogo() {
        return workflowLogo;
    }

    public void setWorkflowLogo(String workflowLogo) {
        this.workflowLogo = workflowLogo;
    }

    public String getWorkflowAuthor() {
        return workflowAuthor;
    }

    public void setWorkflowAuthor(String workflowAuthor) {
        this.workflowAuthor = workflowAuthor;
    }

    public boolean isShowWelcome() {
        return showWelcome;
    }

    public void setShowWelcome(boolean showWelcome) {
        this.showWelcome = showWelcome;
    }

    public String getWelcomeUrl() {
        return welcomeUrl;
    }

    public void setWelcomeUrl(String welcomeUrl) {
        this.welcomeUrl = welcomeUrl;
    }

    public int getConfluenceUsers() {
        return confluenceUsers;
    }

    public void setConfluenceUsers(int confluenceUsers) {
        this.confluenceUsers = confluenceUsers;
    }
}
