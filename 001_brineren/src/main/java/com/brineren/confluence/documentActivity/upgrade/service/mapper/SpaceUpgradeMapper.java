package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

/**
 * Builds the upgrade summary of a space from its workflow activity count: the space, its number of
 * current pages and its number of pages with workflow activity. The upgrade task and the
 * needs-upgrade flag are left for the caller. With the upgrade report v2 dark feature on (or
 * unknown), the page count is left out, as it can be slow to get on large sites.
 */
public class SpaceUpgradeMapper {

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final DarkFeatureManager darkFeatureManager;

    public SpaceUpgradeMapper(SpaceManager spaceManager, PageManager pageManager, DarkFeatureManager darkFeatureManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * A record without a space id, or whose space is gone, gives a summary without space.
     */
    public SpaceUpgrade fromRecordToModel(WorkflowActivityRecord record) {
        SpaceUpgrade spaceUpgrade = new SpaceUpgrade();
        if (record == null) {
            return spaceUpgrade;
        }
        spaceUpgrade.setTotalPagesWithActivity(record.getNumPages());
        Space space = record.getSpaceId() != null ? spaceManager.getSpace(record.getSpaceId()) : null;
        spaceUpgrade.setSpace(space);
        if (space != null && Boolean.FALSE.equals(darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_UPGRADE_REPORT_V2).orElse(true))) {
            spaceUpgrade.setTotalPages((long) pageManager.getPages(space, true).size());
        }
        return spaceUpgrade;
    }
}
