package com.brineren.confluence.documentActivity.upgrade.service.mapper;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

/**
 * Builds the upgrade summary of a space from its workflow activity count: the space, its number of
 * current pages and its number of pages with workflow activity. The upgrade task and the
 * needs-upgrade flag are left for the caller.
 */
public class SpaceUpgradeMapper {

    /**
     * With this feature on (or unknown), the report leaves out page counts, which can be slow to get
     * on large sites.
     */
    private static final String UPGRADE_REPORT_V2_FEATURE = "appfire.workflows.docactivity.upgrade.report.v2";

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
        if (space != null && Boolean.FALSE.equals(darkFeatureManager.isEnabledForAllUsers(UPGRADE_REPORT_V2_FEATURE).orElse(true))) {
            spaceUpgrade.setTotalPages((long) pageManager.getPages(space, true).size());
        }
        return spaceUpgrade;
    }
}
