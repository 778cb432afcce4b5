/*
 * Gathers statistics about the per-space document activity upgrade from a list of per-space
 * workflow activity records and from counters kept in Bandana. Several methods map each record to
 * a SpaceUpgrade model; the doc-activity total then reads a counter in that space's Bandana
 * context, and the checked count attaches the stored upgrade task to each model and counts
 * finished ones. Global counters are read from the global context and default to 0 when unset, and
 * the other figures are sums, counts, maxima or medians over the records' page counts.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpaceUpgradeAccessor;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.SpaceUpgradeMapper;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.UpgradeTaskMapper;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UpgradeStatsGatherer {

    private final SpaceUpgradeAccessor spaceUpgradeAccessor;
    private final SpaceUpgradeMapper spaceUpgradeMapper;
    private final UpgradeTaskMapper upgradeTaskMapper;
    private final SpaceManager spaceManager;
    private final BandanaManager bandanaManager;


    public UpgradeStatsGatherer(@ComponentImport SpaceManager spaceManager,
                                @ComponentImport PageManager pageManager,
                                @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                SpaceUpgradeAccessor spaceUpgradeAccessor,
                                @ComponentImport BandanaManager bandanaManager,
                                @ComponentImport DarkFeatureManager darkFeatureManager) {

        this.spaceManager = spaceManager;
        this.spaceUpgradeAccessor = spaceUpgradeAccessor;
        this.bandanaManager = bandanaManager;
        // The mappers are built here rather than injected, and the page, task and dark feature
        // managers are only handed on to them.
        this.spaceUpgradeMapper = new SpaceUpgradeMapper(spaceManager, pageManager, darkFeatureManager);
        this.upgradeTaskMapper = new UpgradeTaskMapper(longRunningTaskManager);
    }

    public long getTotalDocActivityEntriesAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        List<SpaceUpgrade> spaceUpgrades = spaceWorkflowActivities.stream().map(spaceUpgradeMapper::fromRecordToModel).collect(Collectors.toList());

        // A one-element array lets the lambda below add to the total, since a captured local must
        // be effectively final.
        long[] totalDocActivityEntries = {0};
        spaceUpgrades.forEach(elem -> {
            Long spaceTotalDocActivityEntries = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(elem.getSpace()), BandanaKeysCatalog.DOC_ACTIVITY_ENTRIES_COUNTER_KEY);
            // Spaces with no stored counter add nothing rather than failing.
            if (spaceTotalDocActivityEntries != null) {
                totalDocActivityEntries[0] += spaceTotalDocActivityEntries;
            }
        });
        return totalDocActivityEntries[0];
    }


    public long getLatestSpaceUpgraded() {
        Long latestSpaceUpgraded = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(), BandanaKeysCatalog.LATEST_SPACE_UPGRADED_KEY);
        return latestSpaceUpgraded == null ? 0 : latestSpaceUpgraded;
    }

    public long getTotalSpacesUpgraded() {
        Long totalSpacesUpgraded = (Long) bandanaManager.getValue(new ConfluenceBandanaContext(), BandanaKeysCatalog.SPACES_UPGRADED_COUNTER_KEY);
        return totalSpacesUpgraded == null ? 0 : totalSpacesUpgraded;
    }

    public long getTotalSpacesAsStatField() {
        return spaceManager.getAllSpaces().size();
    }

    public long getTotalPagesWithHistoryAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        return spaceWorkflowActivities.stream().mapToLong(WorkflowActivityRecord::getNumPages).sum();
    }

    public long getTotalSpacesWithHistoryAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        // Counts the records themselves; mapping to the space id does not deduplicate, so two
        // records for one space count twice.
        return spaceWorkflowActivities.stream().mapToLong(WorkflowActivityRecord::getSpaceId).count();
    }

    public long getHighestNumberPagesWithHistoryPerSpaceAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        // An empty list yields 0.
        return spaceWorkflowActivities.stream().mapToLong(WorkflowActivityRecord::getNumPages).max().orElse(0);
    }

    public double getMedianPagesWithHistoryPerSpaceAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {
        List<Long> pagesWithWorkflowPerSpace = spaceWorkflowActivities.stream().map(WorkflowActivityRecord::getNumPages).collect(Collectors.toList());
        // Sorts the page counts, skips to the middle and averages one or two values: with 3 counts
        // it skips 1 and takes 1, the middle; with 4 it skips 1 and takes 2, so [1,2,5,9] gives
        // (2+5)/2 = 3.5. An empty list gives 0.
        return pagesWithWorkflowPerSpace.stream().sorted().skip(Math.max(0, (pagesWithWorkflowPerSpace.size() + 1) / 2 - 1)).limit(1 + (1 + pagesWithWorkflowPerSpace.size()) % 2).mapToLong(Long::intValue).average().orElse(0);
    }

    public long getSpaceUpgradesCheckedAsStatField(List<WorkflowActivityRecord> spaceWorkflowActivities) {

        List<SpaceUpgrade> spaceUpgrades = spaceWorkflowActivities.stream().map(spaceUpgradeMapper::fromRecordToModel).collect(Collectors.toList());
        // Each space's stored upgrade record is mapped into a task model and attached before
        // counting.
        spaceUpgrades.forEach(elem -> elem.setUpgradeTask(upgradeTaskMapper.fromRecordToModel(spaceUpgradeAccessor.getSpaceUpgradeRecord(elem.getSpace()), elem.getSpace())));

        return spaceUpgrades.stream().map(SpaceUpgrade::getUpgradeTask)
                .filter(elem -> elem.getStatus().equals(Status.SUCCESS) || elem.getStatus().equals(Status.FAIL)).count();
    }


}
