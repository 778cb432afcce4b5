package com.brineren.confluence.documentActivity.upgrade.task;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeTask;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityApprovals;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityReadAcks;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityStates;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityTasks;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the legacy workflow history of a space's pages (states, approval checks, tasks and read
 * confirmations kept in page properties) into document activity records. Each page whose history
 * is not recorded yet, or that is flagged as pending upgrade, gets the activities the generate use
 * cases build from its history, saved in one transaction per page; its pending flag is then
 * removed. A page that fails keeps no partial records and counts as an error; what went wrong is
 * written to the space's support data folder (upgrade.log), which the support file zips.
 * <p>
 * The space's upgrade record goes from UPGRADE_IN_PROGRESS to UPGRADE_SUCCESS, or UPGRADE_FAIL when
 * a page failed, with its start, duration, task id and error count. The counters of the upgrade
 * report (entries of the space, spaces upgraded, latest upgrade) are kept in Bandana.
 */
@Builder
public class SpaceUpgradeTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeTask.class);
    private static final String UPGRADE_LOG = "upgrade.log";
    private static final Object SPACES_UPGRADED_LOCK = new Object();

    private final String spaceKey;
    private final String userName;
    private volatile String longRunningTaskId;

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final TransactionTemplate transactionTemplate;
    private final BandanaManager bandanaManager;
    private final DocumentActivityService documentActivityService;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ReadAckActivityManager readAckActivityManager;
    private final GenerateDocumentActivityStates generateStates;
    private final GenerateDocumentActivityApprovals generateApprovals;
    private final GenerateDocumentActivityTasks generateTasks;
    private final GenerateDocumentActivityReadAcks generateReadAcks;

    /**
     * The id the long running task manager gave the task, kept on the space's upgrade record.
     */
    public void setLongRunningTaskId(String longRunningTaskId) {
        this.longRunningTaskId = longRunningTaskId;
    }

    @Override
    public String getName() {
        return "Document activity upgrade of space " + spaceKey;
    }

    /**
     * Runs as the user who started it.
     */
    @Override
    protected void runInternal() {
        final ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
        try {
            AuthenticatedUserThreadLocal.set(userName != null ? userAccessor.getUserByName(userName) : null);
            Space space = spaceManager.getSpace(spaceKey);
            if (space == null) {
                progress.setStatus("No space " + spaceKey);
                return;
            }
            upgrade(space);
        } finally {
            AuthenticatedUserThreadLocal.set(previousUser);
        }
    }

    private void upgrade(Space space) {
        final long startedAt = System.currentTimeMillis();
        final UpgradeTask upgradeTask = documentActivityUpgradeService.getSpaceUpgrade(space);
        final boolean upgradedBefore = Status.UPGRADE_SUCCESS.equals(upgradeTask.getStatus());
        upgradeTask.setStatus(Status.UPGRADE_IN_PROGRESS);
        upgradeTask.setStartedAt(startedAt);
        upgradeTask.setDuration(null);
        upgradeTask.setNumErrors(0);
        upgradeTask.setLongRunningTaskId(longRunningTaskId);
        documentActivityUpgradeService.saveSpaceUpgrade(space, upgradeTask);

        final List<AbstractPage> pages = getPagesWithHistory(space);
        progress.setTotalObjects(pages.size());
        final List<String> report = new ArrayList<>();
        int errors = 0;
        long entries = 0;
        for (int i = 0; i < pages.size(); i++) {
            AbstractPage page = pages.get(i);
            try {
                int pageEntries = transactionTemplate.execute(() -> upgradePage(page));
                if (pageEntries >= 0) {
                    entries += pageEntries;
                    report.add(page.getId() + ": " + pageEntries + " activities");
                }
            } catch (RuntimeException e) {
                errors++;
                log.error("The document activity of " + page + " could not be upgraded", e);
                documentActivityService.delete(page.getId());
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                report.add(page.getId() + ": error " + trace);
            }
            progress.setCurrentCount(i + 1);
            progress.setPercentage(i + 1, pages.size());
        }
        writeReport(space, report);

        final boolean success = errors == 0;
        upgradeTask.setStatus(success ? Status.UPGRADE_SUCCESS : Status.UPGRADE_FAIL);
        upgradeTask.setDuration(Duration.ofMillis(System.currentTimeMillis() - startedAt).toString());
        upgradeTask.setNumErrors(errors);
        upgradeTask.setLongRunningTaskId(longRunningTaskId);
        documentActivityUpgradeService.saveSpaceUpgrade(space, upgradeTask);
        updateCounters(space, entries, success && !upgradedBefore);

        progress.setStatus(pages.size() + " pages, " + entries + " activities, " + errors + " errors");
        progress.setCompletedSuccessfully(success);
    }

    /**
     * The current pages and blog posts of the space that have legacy workflow history, in id order
     * without repeats.
     */
    private List<AbstractPage> getPagesWithHistory(Space space) {
        List<PageActivityRecord> records = workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(space.getId());
        Set<AbstractPage> pages = new LinkedHashSet<>();
        records.stream()
                .map(PageActivityRecord::getPageId)
                .filter(Objects::nonNull)
                .sorted()
                .map(pageManager::getAbstractPage)
                .filter(Objects::nonNull)
                .map(AbstractPage::getLatestVersion)
                .forEach(pages::add);
        return new ArrayList<>(pages);
    }

    /**
     * Saves the page's generated activities and answers how many; -1 when the page needs no
     * upgrade (it has records already and is not flagged pending).
     */
    private int upgradePage(AbstractPage page) {
        final boolean pending = documentActivityUpgradeService.isPageUpgradePending(page);
        if (!pending && !documentActivityService.getById(page).isEmpty()) {
            return -1;
        }
        final List<Activity> activities;
        try {
            activities = generateActivities(page);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build the activities of " + page + ": " + e.getMessage(), e);
        }
        Collections.sort(activities);
        for (Activity activity : activities) {
            documentActivityService.create(activity, ActivityRecordOrigin.ORIGIN_UPGRADE);
        }
        if (pending) {
            documentActivityUpgradeService.removePageUpgradePendingFlag(page);
        }
        return activities.size();
    }

    /**
     * Each state of the history, oldest first, gives its change from the state before, the
     * approval checks made in it and its tasks (deleted ones included); then the page's read
     * confirmations.
     */
    private List<Activity> generateActivities(AbstractPage page) throws Exception {
        final List<Activity> activities = new ArrayList<>();
        final List<ApprovalCheck> checks = Arrays.asList(approvalAccessor.getApprovalChecks(page));
        PageState previousState = null;
        for (PageState state : stateAccessor.getPageStates(page)) {
            if (state.getPage() == null) {
                state.setPage(page);
            }
            activities.addAll(generateStates.generate(state, previousState));
            final int stateId = state.getId();
            activities.addAll(generateApprovals.generate(state,
                    checks.stream().filter(check -> check.getStateId() == stateId).collect(Collectors.toList())));
            activities.addAll(generateTasks.generate(state, state.getAllTasks()));
            previousState = state;
        }
        activities.addAll(generateReadAcks.generate(page, readAckActivityManager.getReadAckActivities(page)));
        return activities;
    }

    private void writeReport(Space space, List<String> report) {
        try {
            SupportPackageFile.writeFile(SupportPackageFile.generateSpaceBaseFolder(space.getKey()), UPGRADE_LOG, String.join("\n", report));
        } catch (IOException e) {
            log.error("The upgrade report of space " + space.getKey() + " could not be written", e);
        }
    }

    /**
     * The spaces counter and the latest upgrade move only when the space becomes upgraded.
     */
    private void updateCounters(Space space, long entries, boolean newlyUpgraded) {
        final ConfluenceBandanaContext spaceContext = new ConfluenceBandanaContext(space);
        final Long spaceEntries = (Long) bandanaManager.getValue(spaceContext, BandanaKeysCatalog.DOC_ACTIVITY_ENTRIES_COUNTER_KEY);
        bandanaManager.setValue(spaceContext, BandanaKeysCatalog.DOC_ACTIVITY_ENTRIES_COUNTER_KEY, (spaceEntries == null ? 0L : spaceEntries) + entries);
        if (newlyUpgraded) {
            final ConfluenceBandanaContext globalContext = new ConfluenceBandanaContext();
            synchronized (SPACES_UPGRADED_LOCK) {
                final Long spacesUpgraded = (Long) bandanaManager.getValue(globalContext, BandanaKeysCatalog.SPACES_UPGRADED_COUNTER_KEY);
                bandanaManager.setValue(globalContext, BandanaKeysCatalog.SPACES_UPGRADED_COUNTER_KEY, (spacesUpgraded == null ? 0L : spacesUpgraded) + 1);
            }
            bandanaManager.setValue(globalContext, BandanaKeysCatalog.LATEST_SPACE_UPGRADED_KEY, System.currentTimeMillis());
        }
    }
}
