package com.brineren.confluence.workflowreports.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity of one day in a page's activity report: the start of that day (server time) and its entries in report
 * order.
 */
public class ActivityReportEntry {

    private final Date day;
    private final List<ActivityEntry> activityEntries = new ArrayList<>();

    public ActivityReportEntry(Date day) {
        this.day = day;
    }

    public Date getDay() {
        return day;
    }

    public List<ActivityEntry> getActivityEntries() {
        return activityEntries;
    }
}
