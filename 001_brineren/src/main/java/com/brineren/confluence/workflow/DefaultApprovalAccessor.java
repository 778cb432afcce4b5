/*
 * Serves a page's approval-check history from ApprovalCheckDao, which keeps three stores per page:
 * the full history array, a "latest" set, and a set saved for the state before the last final
 * state. Full-history reads go through getApprovalChecks(page). On first use, that method rewrites
 * stored attachment ids through AttachmentIdHelper and flags the page as migrated. State-scoped
 * queries use the latest set when its first check belongs to the requested state, and otherwise
 * filter the full history. Pages that DocumentActivityUpgradeService has not yet upgraded take an
 * older path, which derives final-state data from the history and a stored final approval id.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.compatibility.AttachmentIdHelper;
import com.brineren.confluence.workflow.dao.ApprovalCheckDao;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultApprovalAccessor implements ApprovalAccessor {
    private static final Logger log = LoggerFactory.getLogger(DefaultApprovalAccessor.class);

    private final ApprovalCheckDao approvalCheckDao;
    private final AttachmentIdHelper attachmentIdHelper;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final ReadWriteTransactionService transactionService;

    public DefaultApprovalAccessor
            (ApprovalCheckDao approvalCheckDao, AttachmentIdHelper attachmentIdHelper, DocumentActivityUpgradeService documentActivityUpgradeService, ReadWriteTransactionService transactionService) {
        this.approvalCheckDao = approvalCheckDao;
        this.attachmentIdHelper = attachmentIdHelper;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.transactionService = transactionService;
    }

    @Override
    public ApprovalCheck[] getApprovalChecks(AbstractPage page) {
        ApprovalCheck[] approvalChecks = approvalCheckDao.getApprovalChecks(page);

        // Reads through this method pass through the attachment id migration, so callers get the
        // rewritten ids even on a page's first read.
        return confluence57AttachmentIDFix(page, approvalChecks);
    }

    @Override
    public void saveApprovalChecks(AbstractPage page, ApprovalCheck[] approvalChecks) {
        approvalCheckDao.saveApprovalChecks(page, approvalChecks);
    }

    @Override
    public void saveApprovalChecksBeforeLastFinalState(AbstractPage page) {
        // Copies the DAO's current latest set into the before-last-final-state store.
        approvalCheckDao.saveApprovalChecksBeforeLastFinalState(page,
                approvalCheckDao.getLatestApprovalChecks(page));
    }

    @Override
    public void saveApprovalChecksBeforeLastFinalState(AbstractPage page, ApprovalCheck[] approvalChecks) {
        approvalCheckDao.saveApprovalChecksBeforeLastFinalState(page, approvalChecks);
    }

    /**
     * Acts when the history is non-empty and the page is not yet flagged as migrated. Each checked
     * attachment id that is a key in the old-to-new map is replaced by its new id, and the history
     * is saved back. The flag is set even when the map is empty, so the lookup is not repeated. A
     * page with no checks stays unflagged and is checked again on its next read. Example: map
     * {10=42} turns attachment ids [10, 11] into [42, 11].
     */
    private ApprovalCheck[] confluence57AttachmentIDFix(AbstractPage page, ApprovalCheck[] approvalChecks) {
        if (approvalChecks != null && approvalChecks.length > 0 && !approvalCheckDao.isAttachmentIDsMigrated(page)) {
            log.info("Checking for changed Attachment Ids for page: " + page);
            Map<Long, Long> oldNewIdMap = attachmentIdHelper.getOldNewAttachmentIds(page.getId());

            if (!oldNewIdMap.isEmpty()) {
                log.info("Found changed Attachment Ids, fixing workflow history. " + oldNewIdMap);
                for (ApprovalCheck approvalCheck : approvalChecks) {
                    List<ApprovalCheck.CheckedAttachment> checkedAttachments = Arrays.asList(approvalCheck
                            .getAttachments());
                    for (ApprovalCheck.CheckedAttachment checkedAttachment : checkedAttachments) {
                        if (oldNewIdMap.containsKey(checkedAttachment.id)) {
                            checkedAttachment.id = oldNewIdMap.get(checkedAttachment.id);
                        }
                    }
                    // The edited entries are set back on the check so that the save below stores
                    // the new ids.
                    approvalCheck.setCheckedAttachments(checkedAttachments);
                }
                saveApprovalChecks(page, approvalChecks);
            }
            // This is reached from read methods, so the flag write is wrapped in a read-write
            // transaction; the returned null is only the callback's result.
            transactionService.executeInReadWriteTransaction(() -> {
                approvalCheckDao.setAttachmentIDsMigrated(page);
                return null;
            });
        }
        return approvalChecks;
    }

    @Override
    public Integer getFinalApprovalCheckId(AbstractPage page) {
        return approvalCheckDao.getFinalApprovalCheckId(page);
    }

    @Override
    public void setFinalApprovalCheckId(AbstractPage page, int approvalCheckId) {
        approvalCheckDao.setFinalApprovalCheckId(page, approvalCheckId);
    }

    @Override
    public void clearFinalApprovalId(AbstractPage page) {
        approvalCheckDao.clearFinalApprovalId(page);
    }

    @Override
    public List<ApprovalCheck> getApprovalChecksBeforeLastFinalState(AbstractPage page,
            PageState stateBeforeLastFinalState) {
        if (!this.documentActivityUpgradeService.hasAlreadyBeenUpgraded(page)) {
            if (stateBeforeLastFinalState != null) {
                return this.getLatestApprovalChecks(page, stateBeforeLastFinalState);
            } else {
                return new ArrayList<>();
            }
        }

        List<ApprovalCheck> finalApprovalChecks = Arrays.asList(
                approvalCheckDao.getApprovalChecksBeforeLastFinalState(page));

        if (finalApprovalChecks.isEmpty() && stateBeforeLastFinalState != null) {
            final Integer finalApprovalId = approvalCheckDao.getFinalApprovalCheckId(page);
            if (finalApprovalId != null) {
                final ApprovalCheck[] approvalChecks = this.getApprovalChecks(page);
                if (approvalChecks != null) {
                    List<ApprovalCheck> finalApprovalCheck = filterApprovalChecksForState(
                            Arrays.asList(approvalChecks), stateBeforeLastFinalState.getId(), true);
                    log.warn("Saving approval checks for the state prior to the last final state for the page {}", page);
                    approvalCheckDao.saveApprovalChecksBeforeLastFinalState(page, finalApprovalCheck.toArray(
                            ApprovalCheck.EMPTY_ARRAY));
                    return Arrays.asList(approvalCheckDao.getApprovalChecksBeforeLastFinalState(page));
                }
            }
        }
        return finalApprovalChecks;
    }

    @Override
    public ApprovalCheck getFinalApprovalCheck(AbstractPage page) {
        if (!this.documentActivityUpgradeService.hasAlreadyBeenUpgraded(page)) {
            try {
                Integer id = this.getFinalApprovalCheckId(page);
                if (id == null) {
                    return null;
                }
                return this.getFinalApprovalCheck(page, null, id);
            } catch (NumberFormatException e) {
                log.error("Invalid approval id on " + page, e);
                return null;
            }
        }
        List<ApprovalCheck> approvalChecks = this.getApprovalChecksBeforeLastFinalState(page, null);
        if (approvalChecks != null && !approvalChecks.isEmpty())
            return approvalChecks.get(0);
        else
            return null;
    }

    @Override
    public ApprovalCheck getFinalApprovalCheck(AbstractPage page, String approvalName, int approvalId) {
        AbstractPage latestVersion = page.getLatestVersion();

        if (approvalId > 0) {
            return this.getApprovalCheck(latestVersion, approvalId);
        }

        if (approvalName != null) {
            ApprovalCheck check = this.getLatestApprovalCheck(latestVersion, null, approvalName, 0);
            if (check != null && check.isApproved()) {
                return check;
            }
        }
        return null;
    }

    @Override
    public ApprovalCheck getApprovalCheck(AbstractPage page, int approvalId) {
        ApprovalCheck[] checks = this.getApprovalChecks(page);
        if (approvalId <= checks.length && approvalId > 0) {
            return checks[approvalId - 1];
        } else {
            Integer id = this.getFinalApprovalCheckId(page);
            if (id != null && id == approvalId) {
                log.error("Invalid approval id " + approvalId + ": there are only " + checks.length + " checks in " + page + ". Removing finalApprovalId");
                this.clearFinalApprovalId(page);
            } else {
                log.error("Invalid approval id " + approvalId + ": there are only " + checks.length + " checks in " + page);
            }
            return null;
        }
    }

    @Override
    public ApprovalCheck getLatestApprovalCheck(AbstractPage page, PageState pageState, String approvalName,
            int version) {
        List<ApprovalCheck> checks = getApprovalChecks(page.getLatestVersion(), pageState);
        return getLastApprovalCheckWithPredicate(checks, check -> check.getName().equals(approvalName) && (version
                == 0 || version >= check.getVersion()));
    }

    @Override
    public ApprovalCheck getLatestApprovalCheckInCurrentState(AbstractPage page, String approvalName) {
        return getLatestApprovalCheckInCurrentState(page, approvalName, 0);
    }

    @Override
    public ApprovalCheck getLatestApprovalCheckInCurrentState(AbstractPage page, String approvalName, int version) {
        PageState currentPageState = (PageState) getStateService().getCurrentState(page);
        List<ApprovalCheck> checks = getLatestApprovalChecksStrict(page, currentPageState);
        return getLastApprovalCheckWithPredicate(checks, check -> check.getName().equals(approvalName) && (version
                == 0 || version >= check.getVersion()));
    }

    @Override
    public List<ApprovalCheck> getLatestApprovalChecks(AbstractPage page) {
        // Returns one check per name, newest id first.
        return getLatestChecksWithVersion(Arrays.asList(approvalCheckDao.getLatestApprovalChecks(page)), null);
    }

    @Override
    public ApprovalCheck getLatestApprovalCheck(AbstractPage page) {
        page = page.getLatestVersion();
        ApprovalCheck[] approvalChecks = approvalCheckDao.getLatestApprovalChecks(page);
        if (approvalChecks.length == 0) {
            approvalChecks = getApprovalChecks(page);
        }

        return (approvalChecks == null || approvalChecks.length == 0) ? null : approvalChecks[approvalChecks.length -
                1];
    }

    @Override
    public List<ApprovalCheck> getLatestApprovalChecks(AbstractPage page, PageState pageState) {
        return getLatestChecks(getApprovalChecks(page, pageState));
    }

    @Override
    public List<ApprovalCheck> getLatestApprovalChecksForAnyState(AbstractPage page) {
        return getLatestChecks(Arrays.asList(getApprovalChecks(page)));
    }

    @Override
    public List<ApprovalCheck> getOldApprovalChecks(AbstractPage oldPage, PageState pageState) {
        return getLatestChecksWithVersion(getApprovalChecks(oldPage.getLatestVersion(), pageState),
                oldPage.getVersion());
    }

    @Override
    public List<ApprovalCheck> getApprovalChecks(AbstractPage page, PageState pageState) {
        List<ApprovalCheck> checks = getLatestApprovalChecksStrict(page, pageState);
        if (!checks.isEmpty()) {
            return checks;
        }
        checks = Arrays.asList(getApprovalChecks(page));
        if (pageState == null) {
            return checks;
        }

        return filterApprovalChecksForState(checks, pageState.getId(), false);
    }

    @Override
    public List<ApprovalCheck> getLatestApprovalChecksStrict(AbstractPage page, PageState pageState) {
        ApprovalCheck[] checks = approvalCheckDao.getLatestApprovalChecks(page);
        if (checks != null && checks.length > 0 && pageState != null && checks[0].getStateId() == pageState.getId()) {
            return Arrays.asList(checks);
        }
        return new ArrayList<>();
    }

    @Override
    public List<ApprovalCheck> getApprovalsPriorToLatestPublishedState(AbstractPage page, PageState pageState) {
        ApprovalCheck[] checks = approvalCheckDao.getApprovalChecks(page);
        if (checks != null) {
            return filterApprovalChecksForState(Arrays.asList(checks), pageState.getId(), true);
        }
        return new ArrayList<>();
    }

    @Override
    public List<ApprovalCheck> getAllApprovalChecksForState(ApprovalCheck[] checks, PageState pageState) {
        return filterApprovalChecksForState(Arrays.asList(checks), pageState.getId(), true);
    }

    @Override
    public void removeApprovalChecks(AbstractPage page) {
        // Clears all three stores: the full history, the latest set and the
        // before-last-final-state set.
        approvalCheckDao.removeApprovalChecks(page);
        approvalCheckDao.removeLatestApprovalChecks(page);
        approvalCheckDao.removeApprovalChecksBeforeLastFinalState(page);
    }

    /**
     * Walks the checks from newest to oldest and collects those in stateId. Once something has
     * been collected, the first check of another state stops the walk, so only the state's most
     * recent unbroken run is kept. With all false, only the newest check per name survives.
     * Results are inserted at index 0 to keep the original order. Example: for states A,B,B,A,B
     * from oldest to newest, B yields only the last check and A only the fourth.
     */
    private List<ApprovalCheck> filterApprovalChecksForState(List<ApprovalCheck> checks, int stateId, boolean all) {
        List<ApprovalCheck> filteredChecks = new ArrayList<>();
        final HashSet<String> checkNames = new HashSet<>();

        // Reverses the given list in place; for a list from Arrays.asList, this also reverses the
        // backing array.
        Collections.reverse(checks);
        for (ApprovalCheck check : checks) {
            if (check.getStateId() == stateId) {
                // Names are recorded even when all is true, because a non-empty checkNames is what
                // marks the run as started for the break below.
                if (all || !checkNames.contains(check.getName())) {
                    filteredChecks.add(0, check);
                    checkNames.add(check.getName());
                }
            } else {
                if (!checkNames.isEmpty()) {
                    break;
                }
            }
        }

        return filteredChecks;
    }

    private List<ApprovalCheck> getLatestChecks(List<ApprovalCheck> checks) {
        return getLatestChecksWithVersion(checks, null);
    }

    /**
     * Sorts by id descending and keeps the first check seen per name, giving one entry per name,
     * newest first. A non-null version also drops checks from other page versions. A name is
     * recorded only when its check passes, so an older check at the wanted version can still be
     * kept after a newer one at another version was dropped.
     */
    private List<ApprovalCheck> getLatestChecksWithVersion(List<ApprovalCheck> checks, Integer version) {
        final HashSet<String> approvalNames = new HashSet<>();
        final Comparator<ApprovalCheck> sorter = Comparator.comparingInt(ApprovalCheck::getId);
        return checks.stream()
                .sorted(sorter.reversed())
                .filter(check -> {
                    if (!approvalNames.contains(check.getName()) && (version == null || check.getVersion() == version)) {
                        approvalNames.add(check.getName());
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns the matching check with the highest id, or null when none matches.
     */
    private ApprovalCheck getLastApprovalCheckWithPredicate(List<ApprovalCheck> checks, Predicate<ApprovalCheck> predicate) {
        final Comparator<ApprovalCheck> sorter = Comparator.comparingInt(ApprovalCheck::getId);
        return  checks.stream()
                .sorted(sorter.reversed())
                .filter(predicate)
                .findFirst()
                .orElse(null);
    }

    /**
     * Looks up StateService from the plugin container on each call instead of having it injected.
     */
    private static StateService getStateService() {
        return PluginContainerManager.getComponent(StateService.class);
    }
}
