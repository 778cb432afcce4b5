/*
 * Computes workflow usage figures by setting counts from the approvals search service, for pages
 * and spaces that have a workflow, against totals taken from every space the space manager
 * returns.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;

import java.util.List;

public class CommonAnalyticsManager {
    protected final ApprovalsSearchService approvalsSearchService;

    protected final SpaceManager spaceManager;

    public CommonAnalyticsManager(ApprovalsSearchService approvalsSearchService, SpaceManager spaceManager) {
        this.approvalsSearchService = approvalsSearchService;
        this.spaceManager = spaceManager;
    }

    public long getActivePages() {
        return approvalsSearchService.getNumberOfPagesWithWorkflow();
    }

    public long getTotalPages() {
        // Adds up each space's page total one space at a time, so cost grows with the number of
        // spaces; no spaces gives 0.
        long count = 0;
        List<Space> spaces = spaceManager.getAllSpaces();
        for (Space space : spaces) {
            long pages = spaceManager.findPageTotal(space);
            count += pages;
        }
        return count;
    }

    public long getActiveSpaces() {
        return approvalsSearchService.getNumberOfSpacesWithWorkflow();
    }

    public long getTotalSpaces() {
        List<Space> spaces = spaceManager.getAllSpaces();
        return spaces.size();
    }

}
