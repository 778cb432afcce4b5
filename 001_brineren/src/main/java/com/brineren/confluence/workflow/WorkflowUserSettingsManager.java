/*
 * Contract for a per-user on/off setting for in-app notifications about watched pages.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;

public interface WorkflowUserSettingsManager {
    boolean isInAppNotifyWatchedPages(ConfluenceUser user);
    void setInAppNotifyWatchedPages(ConfluenceUser user, boolean value);
}
