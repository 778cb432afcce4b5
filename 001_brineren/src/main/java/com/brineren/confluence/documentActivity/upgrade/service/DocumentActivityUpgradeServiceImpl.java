/*
 * Builds an upgrade report by mapping every workflow-activity record to a space upgrade, attaching
 * each space's stored upgrade task, and summing page and space statistics into metadata, some of
 * it shown only while a dark feature is explicitly off. Per-space upgrade tasks are read and
 * written through the space upgrade accessor, with the two mappers converting between stored
 * records and models. Page checks pass through getSpaceUpgradeStatus, which may write a new space
 * record as a side effect, and use a text property on the page as the pending flag.
 */
package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpaceUpgradeAccessor;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.SpaceUpgradeMapper;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.UpgradeTaskMapper;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;
import com.brineren.confluence.workflow.analytics.UpgradeStatsGatherer;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DocumentActivityUpgradeServiceImpl implements DocumentActivityUpgradeService {

    private static final Logger log = LoggerFactory.getLogger(DocumentActivityUpgradeServiceImpl.class);
    /**
     * Key of the page text property used as the pending flag; only the text "true" in any letter
     * case is read back as pending.
     */
    private static final String PAGE_UPGRADE_PENDING =
            "com.brineren.workflows.page.upgrade.pending";
    /**
     * Timestamp pattern used in zip file names; two files made for one space in the same second
     * get the same name.
     */
    private final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    private final WorkflowsActivityRecordAccessor workflowsActivityAccessor;
    private final SpaceUpgradeAccessor spaceUpgradeAccessor;
    private final SpaceUpgradeMapper spaceUpgradeMapper;
    private final UpgradeTaskMapper upgradeTaskMapper;
    private final SpaceManager spaceManager;
    private final UpgradeStatsGatherer upgradeStatsGatherer;
    private final AccessModeService accessModeService;
    private final DarkFeatureManager darkFeatureManager;
    private final ComalaPropertiesSetManager comalaPropertiesSetManager;

    /**
     * The page manager and long-running task manager are not kept; they are only passed into the
     * two mappers built here.
     */
    public DocumentActivityUpgradeServiceImpl(
            WorkflowsActivityRecordAccessor workflowsActivityAccessor,
            SpaceUpgradeAccessor spaceUpgradeAccessor,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport LongRunningTaskManager longRunningTaskManager,
            UpgradeStatsGatherer upgradeStatsGatherer,
            @ComponentImport AccessModeService accessModeService,
            @ComponentImport DarkFeatureManager darkFeatureManager,
            ComalaPropertiesSetManager comalaPropertiesSetManager) {
        this.workflowsActivityAccessor = workflowsActivityAccessor;
        this.spaceUpgradeAccessor = spaceUpgradeAccessor;
        this.spaceManager = spaceManager;
        this.upgradeStatsGatherer = upgradeStatsGatherer;
        this.accessModeService = accessModeService;
        this.darkFeatureManager = darkFeatureManager;
        this.comalaPropertiesSetManager = comalaPropertiesSetManager;

        this.spaceUpgradeMapper = new SpaceUpgradeMapper(spaceManager, pageManager, darkFeatureManager);
        this.upgradeTaskMapper = new UpgradeTaskMapper(longRunningTaskManager);
    }

    @Override
    public Upgrade getUpgradeData() {
        // Stays null when the accessor returns no list, so the returned Upgrade then holds no
        // space list and the metadata holds only the total space count.
        List<SpaceUpgrade> spaceUpgrades = null;
        UpgradeMetadata upgradeMetadata = new UpgradeMetadata();

        final List<WorkflowActivityRecord> spaceWorkflowActivities = workflowsActivityAccessor.findAllWorkflowActivity();
        if (spaceWorkflowActivities != null) {
            // One SpaceUpgrade is produced per activity record, in record order, since toList
            // keeps encounter order even on a parallel stream.
            spaceUpgrades = spaceWorkflowActivities
                    .stream()
                    .parallel()
                    .map(spaceUpgradeMapper::fromRecordToModel)
                    .collect(Collectors.toList());

            // A) Consulto cada uno de los UpgradeTask y obtengo el flag si necesita upgrade (para shortcut)
            spaceUpgrades
                    .stream()
                    .parallel()
                    .forEach(elem -> {
                        // Each element is updated only by its own lambda, and the needs-upgrade
                        // flag must be set after the task is attached because it is computed from
                        // that task.
                        elem.setUpgradeTask(getSpaceUpgrade(elem.getSpace()));
                        elem.setNeedsUpgrade(needsUpgrade(elem.getUpgradeTask()));
                    });

            // Records that are null are skipped, and records with a null page count add nothing to
            // the page totals or the maximum.
            long totalPagesWithHistory = 0;
            long totalSpacesWithHistory = 0;
            long highestNumberPagesWithHistoryPerSpace = 0;

            for (WorkflowActivityRecord record : spaceWorkflowActivities) {
                if (null == record)
                    continue;

                if (null != record.getNumPages()) {
                    totalPagesWithHistory += record.getNumPages();
                    if (record.getNumPages() > highestNumberPagesWithHistoryPerSpace)
                        highestNumberPagesWithHistoryPerSpace = record.getNumPages();
                }
                if (null != record.getSpaceId()) {
                    // A space counts as having history whenever its record has a space id, even if
                    // its page count is null.
                    totalSpacesWithHistory++;
                }
            }

            // B) Solo si el dark feature no está habilitado, informo totalPagesWithHistory
            if (Boolean.FALSE.equals(this.darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_UPGRADE_REPORT_V2).orElse(true))) {
                upgradeMetadata.setTotalPagesWithHistory(totalPagesWithHistory);
            }

            upgradeMetadata.setTotalSpacesWithHistory(totalSpacesWithHistory);

            // B) Solo si el dark feature no está habilitado, informo highestNumPagesWithWorkflowPerSpace
            if (Boolean.FALSE.equals(this.darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_UPGRADE_REPORT_V2).orElse(true))) {
                upgradeMetadata.setHighestNumPagesWithWorkflowPerSpace(highestNumberPagesWithHistoryPerSpace);
            }

            // B) Solo si el dark feature no está habilitado, calculo e informo medianPagesWithWorkflowPerSpace
            if (Boolean.FALSE.equals(this.darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.SHOW_UPGRADE_REPORT_V2).orElse(true))) {
                // Null page counts are left out, so the median covers only records that report a
                // page count.
                final List<Long> pagesWithWorkflowPerSpace = spaceWorkflowActivities.stream().map(WorkflowActivityRecord::getNumPages).filter(Objects::nonNull).collect(Collectors.toList());

                final double medianPagesWithWorkflowPerSpace = pagesWithWorkflowPerSpace
                        .stream()
                        .sorted()
                        .skip(Math.max(0, (pagesWithWorkflowPerSpace.size() + 1) / 2 - 1))
                        // three possible situations:
                        //      size is even =>  skip N/2-1, limit 2
                        //      size is odd  =>  skip (N-1)/2, limit 1
                        //      size is 1    =>  skip      0, limit 1
                        .limit(1 + (1 + pagesWithWorkflowPerSpace.size()) % 2)
                        .mapToLong(Long::intValue)
                        .average().orElse(0);
                upgradeMetadata.setMedianPagesWithWorkflowPerSpace(medianPagesWithWorkflowPerSpace);
            }

            // These four values come from the stats gatherer, not from the loop above.
            upgradeMetadata.setTotalSpacesChecked(upgradeStatsGatherer.getSpaceUpgradesCheckedAsStatField(spaceWorkflowActivities));

            upgradeMetadata.setTotalDocActivityEntries(upgradeStatsGatherer.getTotalDocActivityEntriesAsStatField(spaceWorkflowActivities));

            upgradeMetadata.setTotalSpacesUpgraded(upgradeStatsGatherer.getTotalSpacesUpgraded());

            upgradeMetadata.setLatestSpaceUpgraded(upgradeStatsGatherer.getLatestSpaceUpgraded());

            // Counts the spaces whose flag was set in the parallel pass above.
            upgradeMetadata.setTotalSpacesNeedUpgrade(spaceUpgrades
                    .stream()
                    .filter(SpaceUpgrade::isNeedsUpgrade)
                    .count());
        }
        // Counted from all spaces on the instance, so it can exceed the number of spaces that have
        // workflow activity.
        upgradeMetadata.setTotalSpaces((long) this.spaceManager.getAllSpaces().size());

        boolean readOnlyMode = this.accessModeService.isReadOnlyAccessModeEnabled();

        // Read-only mode is reported with the data so a caller can tell when upgrades cannot be
        // written.
        return new Upgrade(spaceUpgrades, upgradeMetadata, readOnlyMode);
    }

    @Override
    public UpgradeTask getSpaceUpgrade(Space space) {
        // Unlike getSpaceUpgradeStatus, this only reads and converts the record and never stores a
        // missing one.
        final UpgradeTaskRecord upgradeTaskRecord = spaceUpgradeAccessor.getSpaceUpgradeRecord(space);

        return upgradeTaskMapper.fromRecordToModel(upgradeTaskRecord, space);
    }

    @Override
    public void saveSpaceUpgrade(Space space, UpgradeTask upgradeTask) {
        // The task model is converted back to a record before it is handed to the accessor for
        // this space.
        final UpgradeTaskRecord upgradeTaskRecord = upgradeTaskMapper.fromModelToRecord(upgradeTask);

        spaceUpgradeAccessor.saveSpaceUpgradeRecord(space, upgradeTaskRecord);
    }

    @Override
    public Path getSupportFile(Space space) throws IOException {
        // The zip goes under the space's upgrade base path, named from the space key and the
        // current local time.
        final Path zipPath = SupportPackageFile.generateFile(SupportPackageFile.getSpaceUpgradeBasePath(space.getKey()), "COMALA_UPGRADE_" + space.getKey() + "_" + FORMATTER.format(LocalDateTime.now()) + ".zip");

        // Everything under the space's data base path, with no sub-path given, is compressed into
        // the new zip.
        CompressionUtils.compressToZip(SupportPackageFile.getDataBasePath(space.getKey(), null), zipPath);

        return zipPath;
    }

    /**
     * Handle operation to get UpgradeTaskRecord model instance and in case it is null, it will be created here.
     * @param space the space whose upgrade status is requested
     * @return the upgrade task of the space
     */
    private UpgradeTask getSpaceUpgradeStatus(Space space) {
        final UpgradeTaskRecord upgradeTaskRecord = spaceUpgradeAccessor.getSpaceUpgradeRecord(space);
        UpgradeTask upgradeTask = upgradeTaskMapper.fromRecordToModel(upgradeTaskRecord, space);

        log.debug("Current space upgrade status {} for space {}", upgradeTaskRecord, space.getKey());

        // A missing record means this space has never been tracked, so a new one is stored with
        // the mapped default task.
        if (upgradeTaskRecord == null) {
            // A space without workflow activity has nothing to migrate, so it is stored as already
            // successful.
            if (!workflowsActivityAccessor.hasWorkflowActivity(space.getId())) {
                log.debug("Space {} has not any workflow activity...setting success as status value.", space.getKey());
                upgradeTask.setStatus(Status.UPGRADE_SUCCESS);
            }
            log.debug("Saving upgrade status {} for space {}", upgradeTask, space.getKey());
            // Stores the task so later calls find a record and skip this branch.
            saveSpaceUpgrade(space, upgradeTask);
        }
        return upgradeTask;
    }

    @Override
    public boolean isSpaceStatusUpgradeSuccess(AbstractPage page) {
        // The space is taken from the latest version, so historical versions are judged by their
        // current page's space.
        final AbstractPage latestVersion = page.getLatestVersion();
        // An empty flag result counts as enabled, so the check runs only when the
        // listener-disabled feature is explicitly off; otherwise the answer is false.
        if (latestVersion != null && Boolean.FALSE.equals(this.darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.DOC_ACTIVITIES_LISTENER_DISABLED).orElse(true))) {
            // May write a new space record as a side effect when none exists yet.
            final UpgradeTask upgradeTask = getSpaceUpgradeStatus(latestVersion.getSpace());
            return Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus());
        }
        return false;
    }

    @Override
    public void markPageAsUpgradePending(AbstractPage page) {
        // Stored as text; isPageUpgradePending parses it back and removePageUpgradePendingFlag
        // deletes it.
        comalaPropertiesSetManager.setTextProperty(page, PAGE_UPGRADE_PENDING, "true");
    }

    @Override
    public boolean isPageUpgradePending(AbstractPage page) {
        final String result = comalaPropertiesSetManager.getTextProperty(page, PAGE_UPGRADE_PENDING);
        // An absent property means not pending; any value other than "true" in some letter case
        // also parses to false.
        if (result != null) {
            return Boolean.parseBoolean(result);
        }
        return false;
    }

    @Override
    public void removePageUpgradePendingFlag(AbstractPage page) {
        comalaPropertiesSetManager.removeProperty(page, PAGE_UPGRADE_PENDING);
    }

    @Override
    public boolean hasAlreadyBeenUpgraded(AbstractPage page) {
        // The page property is read only when the space check passes, because && stops at the
        // first false.
        return isSpaceStatusUpgradeSuccess(page) && !isPageUpgradePending(page);
    }

    /**
     * Checks whether a space needs upgrade or not
     * @return true  - space needs upgrade
     *         false - space has been successfully upgraded and does not need any further interaction
     */
    private boolean needsUpgrade(UpgradeTask upgradeTask) {
        // Checked across all four cases, the result is false exactly when the status is
        // UPGRADE_SUCCESS; the start time only decides which return gives it.
        if (upgradeTask.getStartedAt() == null && Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus())) {
            return false;
        }
        return (upgradeTask.getStartedAt() == null || !Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus()));
    }
}
