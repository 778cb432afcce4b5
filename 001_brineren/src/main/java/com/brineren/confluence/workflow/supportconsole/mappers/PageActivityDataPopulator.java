/*
 * Builds the page activity report of a single page for the support console. It asks
 * ActivityManager for the page's activity entries using options from getOptions. Those entries and
 * the page go to the page activity CSV service with skipOtherVersion set to false, and the file
 * content it returns is wrapped in PageActivityData.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageActivityData;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("pageActivityDataPopulator")
public class PageActivityDataPopulator implements SupportConsoleReportDataPopulator<PageActivityData, AbstractPage> {
    private final ActivityManager activityManager;
    private final PageActivityCsvServiceImpl pageActivityCsvService;

    public PageActivityDataPopulator(final ActivityManager activityManager, final PageActivityCsvServiceImpl pageActivityCsvService) {
        this.activityManager = activityManager;
        this.pageActivityCsvService = pageActivityCsvService;
    }

    @Override
    public PageActivityData populateForTarget(final AbstractPage page) {
        final List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(page, getOptions());

        return PageActivityData.builder()
                .activityReport(pageActivityCsvService.getPageActivityFileContent(activityReportEntries, page, PageActivityCsvConfig.builder().skipOtherVersion(false).build()))
                .build();
    }

    /**
     * Creates a new options object on each call that sorts descending and hides nothing: comments,
     * tasks, edits and states are all included, and publish view is off.
     */
    private ActivityReportOptions getOptions() {
        final ActivityReportOptions options = new ActivityReportOptions();
        options.setAscending(false);
        options.setHideComments(false);
        options.setHideTasks(false);
        options.setHideEdits(false);
        options.setHideStates(false);
        options.setPublishView(false);

        return options;
    }
}
