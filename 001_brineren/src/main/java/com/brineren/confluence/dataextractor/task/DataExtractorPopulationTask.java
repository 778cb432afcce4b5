/*
 * Runs in the background through the long-running task base class. fromDeps creates the task, and
 * setPageIds or setPageIdSupplier chooses the contents. runInternal cuts the ids into slices and
 * runs each slice in its own transaction, where populate asks the data extractor manager to
 * rewrite one content's properties. populatedCount and errorCount are shared between runInternal
 * and populate and feed the progress percentage and status text. The access mode is checked before
 * each slice, so a slice already under way always finishes.
 */
package com.brineren.confluence.dataextractor.task;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that writes the data extractor properties of a set of pages and blog posts, a
 * batch of them (the configured data extractor batch size) per transaction. The ids are given, or
 * taken from a supplier when the task starts. The task stops when the site turns read-only.
 */
public class DataExtractorPopulationTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(DataExtractorPopulationTask.class);

    private final TransactionTemplate transactionTemplate;
    private final DataExtractorManager dataExtractorManager;
    private final PageManager pageManager;
    private final AccessModeService accessModeService;
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private final ComalaI18nBean comalaI18nBean;

    /**
     * Defaults to no ids. A task started without a setter finishes at once with 0 of 0 and reports
     * success.
     */
    private Supplier<Set<Long>> pageIdSupplier = Collections::emptySet;
    /**
     * Incremented only by populate. Their sum is the number of ids handled so far.
     */
    private int populatedCount = 0;
    private int errorCount = 0;

    private DataExtractorPopulationTask(TransactionTemplate transactionTemplate, DataExtractorManager dataExtractorManager,
                                        PageManager pageManager, AccessModeService accessModeService,
                                        WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                        ComalaI18nBean comalaI18nBean) {
        this.transactionTemplate = transactionTemplate;
        this.dataExtractorManager = dataExtractorManager;
        this.pageManager = pageManager;
        this.accessModeService = accessModeService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * The only way to create the task, since the constructor is private.
     */
    public static DataExtractorPopulationTask fromDeps(TransactionTemplate transactionTemplate, DataExtractorManager dataExtractorManager,
                                                       PageManager pageManager, AccessModeService accessModeService,
                                                       WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                                       ComalaI18nBean comalaI18nBean) {
        return new DataExtractorPopulationTask(transactionTemplate, dataExtractorManager, pageManager, accessModeService,
                workflowAdvancedConfigurationManager, comalaI18nBean);
    }

    /**
     * Wraps the fixed set in a supplier, so the set is read when the task starts. A later call to
     * either setter replaces it.
     */
    public LongRunningTask setPageIds(Set<Long> pageIds) {
        return setPageIdSupplier(() -> pageIds);
    }

    /**
     * The supplier runs once, in the task's thread, when the task starts.
     */
    public LongRunningTask setPageIdSupplier(Supplier<Set<Long>> pageIdSupplier) {
        this.pageIdSupplier = pageIdSupplier;
        return this;
    }

    @Override
    protected void runInternal() {
        // Copied into a list so subList can cut the slices. The supplier must return a collection,
        // because the ArrayList copy cannot take null.
        List<Long> pageIds = new ArrayList<>(pageIdSupplier.get());
        int total = pageIds.size();
        // A configured size of 0 or less is raised to 1; otherwise start += batchSize would never
        // move forward.
        int batchSize = Math.max(1, workflowAdvancedConfigurationManager.getDataExtractorBatchSize());
        progress.setTotalObjects(total);
        log.debug("'{}' started for {} pages and blog posts", getName(), total);

        // With 250 ids and a batch size of 100, the slices are [0,100), [100,200) and [200,250).
        // Math.min cuts the last slice to 50 ids.
        for (int start = 0; start < total; start += batchSize) {
            // Checked only between slices. When the task stops here, the transactions of the
            // earlier slices have already run, and the task is marked unsuccessful with the
            // read-only message.
            if (accessModeService.isReadOnlyAccessModeEnabled()) {
                log.warn("'{}' stopped because the site is read-only, after {} of {} pages", getName(), populatedCount + errorCount, total);
                progress.setCompletedSuccessfully(false);
                progress.setStatus(comalaI18nBean.getText("com.brineren.readonlymode.long.running.task.error"));
                return;
            }
            // A view of pageIds, not a copy. pageIds is not changed after the copy above, so the
            // view stays valid.
            List<Long> batch = pageIds.subList(start, Math.min(start + batchSize, total));
            // One transaction per slice. populate catches runtime failures itself, so one bad
            // content does not end the slice.
            transactionTemplate.execute(() -> {
                batch.forEach(this::populate);
                return null;
            });
            // Every handled content counts toward progress, successful or not; for example, after
            // two slices of 100 each out of 250, this reports 200 of 250.
            progress.setPercentage(populatedCount + errorCount, total);
            progress.setStatus(comalaI18nBean.getText("com.brineren.dataextractor.population.task.status.in-progress", total, populatedCount, errorCount));
        }

        log.debug("'{}' finished: {} populated, {} failed, of {}", getName(), populatedCount, errorCount, total);
        progress.setPercentage(100);
        // Success means no content failed, even though every id was visited.
        progress.setCompletedSuccessfully(errorCount == 0);
        progress.setStatus(comalaI18nBean.getText("com.brineren.dataextractor.population.task.status.completed", total, populatedCount, errorCount));
    }

    /**
     * A page that is gone or whose properties could not all be written counts as an error; the
     * others go on.
     */
    private void populate(Long pageId) {
        try {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            // A content that is gone (null) and a false result from the manager both fall through
            // to the error count below.
            if (page != null && dataExtractorManager.updateAllContentProperties(page)) {
                populatedCount++;
                return;
            }
            log.warn("The data extractor properties of content {} could not be populated", pageId);
        } catch (RuntimeException e) {
            log.error("Error populating the data extractor properties of content " + pageId, e);
        }
        // Reached for every outcome except the early return after a success.
        errorCount++;
    }

    @Override
    public String getName() {
        // Also used as the task name in the log lines of runInternal.
        return comalaI18nBean.getText("com.brineren.dataextractor.population.task.name");
    }
}
