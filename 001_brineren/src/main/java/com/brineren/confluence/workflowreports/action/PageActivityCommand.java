/*
 * Produces a page-level activity report. Once the base command has authorised the request,
 * doExecuteInternal queries the activity manager with options built from the sort and hide flags
 * bound from request parameters. It stores the entries, plus the configured workflow author and
 * logo, for the view to read through getters. Edit permission is needed only when the space's
 * history visibility is CONTRIBUTORS.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.List;

public class PageActivityCommand extends PageReportCommand {
    private boolean ascending;
    private boolean hideEdits;
    private boolean hideComments;
    private boolean hideStates;
    private boolean hideTasks;
    
    private ActivityReportOptions options;
    private ReportDateFormatter dateFormatter;
    private ActivityManager activityManager;
    private List<ActivityReportEntry> activityReportEntries;
    private String workflowAuthor;
    private String workflowLogo;
    private String baseUrl;

    @Override
    public void doExecuteInternal(AbstractPage page) {
        // No entry limit is applied (Integer.MAX_VALUE). The sixth flag is true here, while the
        // CSV export passes false.
        options = new ActivityReportOptions( ascending, hideEdits, hideComments, hideStates, hideTasks, true, Integer.MAX_VALUE);
        activityReportEntries = activityManager.getActivityReport(getPage(), options);
        workflowAuthor = workflowConfigurationManager.getConfiguration().getWorkflowAuthor();
        workflowLogo = workflowConfigurationManager.getConfiguration().getWorkflowLogo();
    }

    public List<ActivityReportEntry> getActivityReportEntries() {
        return activityReportEntries;
    }

    public ReportDateFormatter getReportDateFormatter() {
        // The formatter is created lazily from the injected locale manager on first use and reused
        // for the rest of the request.
        if (dateFormatter == null)
            dateFormatter = new ReportDateFormatter(localeManager);
        return dateFormatter;
    }

    public ActivityReportOptions getOptions() {
        return options;
    }

    @Override
    public boolean requiresEditPermission() {
        // Any visibility other than CONTRIBUTORS, including ANY, leaves only the base view check.
        WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getPage().getSpaceKey());
        return WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility);
    }

    @Override
    public boolean requiresSpaceAdminPermission() {
        return false;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Writes the same field as setAscending, inverted, so whichever of the two parameters is bound
     * last decides the order. descending=true stores ascending=false.
     */
    public void setDescending(boolean descending) {
        this.ascending = !descending;
    }

    public void setHideEdits(boolean hideEdits) {
        this.hideEdits = hideEdits;
    }

    public void setHideComments(boolean hideComments) {
        this.hideComments = hideComments;
    }

    public void setHideStates(boolean hideStates) {
        this.hideStates = hideStates;
    }

    public void setHideTasks(boolean hideTasks) {
        this.hideTasks = hideTasks;
    }

    public String getWorkflowAuthor() {
        return workflowAuthor;
    }

    public String getWorkflowLogo() {
        return workflowLogo;
    }

    /**
     * Looked up from the global settings on every call.
     */
    public String getBaseUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl();
    }
}
