/*
 * Reads and writes one upgrade task record per space; the implementation keeps it as JSON in a
 * property on the space description.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;

public interface SpaceUpgradeAccessor {
    public UpgradeTaskRecord getSpaceUpgradeRecord(Space space);
    public UpgradeTaskRecord saveSpaceUpgradeRecord(Space space, UpgradeTaskRecord upgradeTaskRecord);
}
