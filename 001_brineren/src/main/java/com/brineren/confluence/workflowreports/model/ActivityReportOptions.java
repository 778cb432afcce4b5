/*
 * Holds display settings for an activity report: sort direction, which kinds of entries to hide,
 * whether to hide the heading, an entry limit and a publish-view flag. Settings are stored as hide
 * flags and read back as their inverse view flags. A default instance therefore shows everything,
 * and because ascending starts false, isDescending returns true.
 */
package com.brineren.confluence.workflowreports.model;

public class ActivityReportOptions {

    private boolean ascending;
    private boolean hideEdits;
    private boolean hideComments;
    private boolean hideTasks;
    private boolean hideStates;
    private boolean hideHeading;
    private int maxEntries;
    private boolean isPublishView;

    /**
     * Integer.MAX_VALUE works as no limit on entries; every boolean field keeps its default of
     * false.
     */
    public ActivityReportOptions() {
        this.maxEntries = Integer.MAX_VALUE;
    }

    /**
     * The parameters put hideStates before hideTasks, unlike the field order, so callers must pass
     * states fourth and tasks fifth. The publish-view flag stays false until setPublishView is
     * called.
     */
    public ActivityReportOptions(boolean ascending, boolean hideEdits, boolean hideComments, boolean hideStates, boolean hideTasks, boolean hideHeading, int maxEntries) {
        this.ascending = ascending;
        this.hideEdits = hideEdits;
        this.hideComments = hideComments;
        this.hideTasks = hideTasks;
        this.hideStates = hideStates;
        this.maxEntries = maxEntries;
        this.hideHeading = hideHeading;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setHideEdits(boolean hideEdits) {
        this.hideEdits = hideEdits;
    }

    public void setHideComments(boolean hideComments) {
        this.hideComments = hideComments;
    }

    public void setHideTasks(boolean hideTasks) {
        this.hideTasks = hideTasks;
    }

    public void setHideStates(boolean hideStates) {
        this.hideStates = hideStates;
    }

    public boolean isDescending() {
        return !ascending;
    }

    public boolean isViewEdits() {
        return !hideEdits;
    }

    public boolean isViewComments() {
        return !hideComments;
    }

    public boolean isViewTasks() {
        return !hideTasks;
    }

    public boolean isViewStates() {
        return !hideStates;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public boolean isHideHeading() {
        return hideHeading;
    }

    public boolean isPublishView() {
        return isPublishView;
    }

    public void setPublishView(boolean isPublishView) {
        this.isPublishView = isPublishView;
    }
}
