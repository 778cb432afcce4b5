/*
 * Attaches workflow-activity CSVs for a space's pages as a long-running task, and keeps a
 * persisted task record in step with its progress. runInternal does the work inside one read-write
 * transaction: it stamps the start time, marks the record IN_PROGRESS, and then generateFiles
 * either attaches one CSV per page or puts a single zip on the space home page, depending on a
 * dark feature. Each status change is persisted through the content service, either directly or
 * through saveActivityTaskStatus, so the stored record matches the one in memory. finishProcess
 * runs after success and after failure, so progress always ends at 100 percent.
 */
package com.brineren.confluence.cloud.migration.tasks;

import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.DarkFeatureKeys;
import com.brineren.confluence.util.ReadWriteTransactionService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachActivityTask extends ConfluenceAbstractLongRunningTask {
    private static final Logger log = LoggerFactory.getLogger(AttachActivityTask.class);
    private final String spaceKey;
    /**
     * The record is changed in place (start, end, status) and saved again after each change, so
     * each setStatus call carries the fields set earlier.
     */
    private final AttachActivityTaskRecord attachActivityTaskRecord;
    private final DefaultCloudMigrationContentService defaultCloudMigrationContentService;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final ComalaI18nBean i18nBean;
    /**
     * May be null or empty; both cases finish as COMPLETED without generating anything.
     */
    private final List<Long> pageIds;
    private final DarkFeatureManager darkFeatureManager;

    /**
     * Keeps the given list reference as it is, without copying it.
     */
    public AttachActivityTask(String spaceKey,
                              AttachActivityTaskRecord attachActivityTaskRecord,
                              DefaultCloudMigrationContentService defaultCloudMigrationContentService,
                              ReadWriteTransactionService readWriteTransactionService,
                              ComalaI18nBean i18nBean,
                              List<Long> pageIds,
                              DarkFeatureManager darkFeatureManager) {
        this.spaceKey = spaceKey;
        this.attachActivityTaskRecord = attachActivityTaskRecord;
        this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
        this.readWriteTransactionService = readWriteTransactionService;
        this.i18nBean = i18nBean;
        this.pageIds = pageIds;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    protected void runInternal() {
        try {
            readWriteTransactionService.executeInReadWriteTransaction(() -> {
                if (log.isDebugEnabled()) {
                    log.debug("Starting long running task to attach activity csv to pages in space: {}", spaceKey);
                }

                // The start time is set before the empty check, so even an empty run records both
                // a start and an end time.
                attachActivityTaskRecord.setStartedTimestamp(new Date().getTime());
                // An empty run goes straight to COMPLETED and never passes through IN_PROGRESS.
                if (pageIds == null || pageIds.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("No pages to process, setting long running task to COMPLETED for space: {}", spaceKey);
                    }
                    saveActivityTaskStatus(AttachActivityTaskStatus.COMPLETED, new Date().getTime());
                    progress.setCompletedSuccessfully(true);
                    return null;
                }

                attachActivityTaskRecord.setStatus(AttachActivityTaskStatus.IN_PROGRESS);
                // Saving here makes IN_PROGRESS visible before any page is touched.
                defaultCloudMigrationContentService.setStatus(spaceKey, attachActivityTaskRecord);
                if (log.isDebugEnabled()) {
                    log.debug("Long running task set to IN PROGRESS for space: {}", spaceKey);
                }
                AtomicLong pagesProcessed = new AtomicLong(0);
                progress.setCurrentCount(0);
                // The total is the page count; on the per-page path, setPercentage(done, total)
                // then gives 25 percent after 1 of 4 pages.
                progress.setTotalObjects(pageIds.size());
                try {
                    generateFiles(pageIds, pagesProcessed);
                } catch (Exception e) {
                    // Checked exceptions from generateFiles are wrapped so the lambda can throw
                    // them; a failure that escapes the transaction call ends in the outer catch
                    // below.
                    throw new RuntimeException(e);
                }

                saveActivityTaskStatus(AttachActivityTaskStatus.COMPLETED, new Date().getTime());
                progress.setCompletedSuccessfully(true);
                if (log.isDebugEnabled()) {
                    log.debug("Long running task set to COMPLETED for space: {}", spaceKey);
                }
                return null;
            });
        } catch (Exception e) {
            // FAIL is saved here, after the transaction call has already thrown, with the current
            // time as the end timestamp.
            saveActivityTaskStatus(AttachActivityTaskStatus.FAIL, new Date().getTime());
            progress.setCompletedSuccessfully(false);
            log.error("Error processing pages to attach activity as csv", e);
        } finally {
            // Runs on success, on empty input and on failure alike.
            finishProcess(pageIds);
        }
    }

    /**
     * Sets the count to the full page total, not to the number actually processed; a null list
     * counts as zero.
     */
    private void finishProcess(List<Long> pageIds) {
        progress.setPercentage(100);
        progress.setCurrentCount(pageIds == null ? 0 : pageIds.size());
    }

    /**
     * The same time value serves as the end timestamp for both COMPLETED and FAIL, and the whole
     * record is then saved for the space.
     */
    private void saveActivityTaskStatus(AttachActivityTaskStatus attachActivityTaskStatus, long time) {
        attachActivityTaskRecord.setEndedTimestamp(time);
        attachActivityTaskRecord.setStatus(attachActivityTaskStatus);
        defaultCloudMigrationContentService.setStatus(spaceKey, attachActivityTaskRecord);
    }

    /**
     * An Optional with no value counts as disabled, so the per-page path is the default.
     */
    private void generateFiles(List<Long> pageIds, AtomicLong pagesProcessed) throws Exception {
        // With the dark feature on, all page CSVs go into one zip on the space home page
        if (darkFeatureManager.isEnabledForAllUsers(DarkFeatureKeys.MIGRATION_SINGLE_ATTACHMENT_HOME_SPACE_DOC_ACTIVITY).orElse(false)) {
            attachCSVPerSpace(pageIds);
            return;
        }
        attachCSVPerPage(pageIds, pagesProcessed);
    }

    /**
     * Every CSV is built in memory first and all are attached in one call, so a failure on any
     * page stops the loop before the zip is made. The map is keyed by page id, so a repeated id
     * replaces its earlier CSV.
     */
    private void attachCSVPerSpace(List<Long> pageIds) throws Exception {
        HashMap<Long, String> pageCsvFileList = new HashMap<>();
        pageIds.forEach(pageId -> {
            try {
                progress.setStatus(i18nBean.getText("awp.space.attachActivity.progress.status", new Object[]{String.valueOf(pageId)}));
                pageCsvFileList.put(pageId, defaultCloudMigrationContentService.getPageCsv(pageId));
            } catch (Exception e) {
                log.error("Error creating the csv to the page: {}", pageId);
                throw e;
            }
        });

        try {
            defaultCloudMigrationContentService.attachZipToHomePage(spaceKey, pageCsvFileList);
        } catch (Exception e) {
            log.error("Error creating the zip to the home page: {}", e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Pages are attached one at a time, and the first page whose attachment throws stops the loop,
     * so the pages after it are never attempted.
     */
    private void attachCSVPerPage(List<Long> pageIds, AtomicLong pagesProcessed) {
        pageIds.forEach(pageId -> {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Attaching activity to page: {}", pageId);
                }
                progress.setStatus(i18nBean.getText("awp.space.attachActivity.progress.status", new Object[]{String.valueOf(pageId)}));
                defaultCloudMigrationContentService.attachCsvToPage(pageId);
            } catch (Exception e) {
                log.error("Error attaching the csv to the page: {}", pageId);
                throw e;
            }
            // The counter goes up only after a successful attach, so the percentage counts
            // finished pages.
            pagesProcessed.addAndGet(1);
            progress.setPercentage(pagesProcessed.intValue(), pageIds.size());
        });
    }

    /**
     * Returns the localized label of the task, read from the i18n bundle on each call.
     */
    public String getName() {
        return i18nBean.getText("awp.space.attachActivity.task.name");
    }
}
