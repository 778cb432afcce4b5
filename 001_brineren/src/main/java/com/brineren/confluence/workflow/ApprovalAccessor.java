/*
 * Declares the store for a page's approval-check history, which ApprovalManager uses in a
 * read-modify-write pattern. ApprovalManager reads the whole history with getApprovalChecks,
 * appends a new check or replaces one in place, and writes the full array back with
 * saveApprovalChecks. Appending is what gives each new check the next position as its id. A
 * separate final-approval id and a saved copy of checks record which check published the page.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.List;

/**
 * Reads and writes the approval-check history of a page. Checks are kept oldest first; an
 * approval id is the 1-based position of a check in that history.
 */
public interface ApprovalAccessor {

    /**
     * ApprovalManager takes this array's length and iterates it without a null check, and reads
     * check id n at index n - 1; for example, the third saved check has id 3 and sits at index 2.
     */
    ApprovalCheck[] getApprovalChecks(AbstractPage page);

    /**
     * Callers pass back the whole history they read and changed, not only the new or changed
     * checks.
     */
    void saveApprovalChecks(AbstractPage page, ApprovalCheck[] approvalChecks);

    void saveApprovalChecksBeforeLastFinalState(AbstractPage page);

    /**
     * markFinalApproval passes the final check first, followed by the other latest checks that
     * share its state id.
     */
    void saveApprovalChecksBeforeLastFinalState(AbstractPage page, ApprovalCheck[] approvalChecks);

    Integer getFinalApprovalCheckId(AbstractPage page);

    /**
     * markFinalApproval only passes an id of at least 1, so the id always names a saved check.
     */
    void setFinalApprovalCheckId(AbstractPage page, int approvalCheckId);

    void clearFinalApprovalId(AbstractPage page);

    List<ApprovalCheck> getApprovalChecksBeforeLastFinalState(AbstractPage page, PageState stateBeforeLastFinalState);

    ApprovalCheck getFinalApprovalCheck(AbstractPage page);

    ApprovalCheck getFinalApprovalCheck(AbstractPage page, String approvalName, int approvalId);

    ApprovalCheck getApprovalCheck(AbstractPage page, int approvalId);

    ApprovalCheck getLatestApprovalCheck(AbstractPage page, PageState pageState, String approvalName, int version);

    ApprovalCheck getLatestApprovalCheckInCurrentState(AbstractPage page, String approvalName);

    ApprovalCheck getLatestApprovalCheckInCurrentState(AbstractPage page, String approvalName, int version);

    List<ApprovalCheck> getLatestApprovalChecks(AbstractPage page);

    ApprovalCheck getLatestApprovalCheck(AbstractPage page);

    List<ApprovalCheck> getLatestApprovalChecks(AbstractPage page, PageState pageState);

    /**
     * markFinalApproval filters this list by the final check's state id and skips the final check
     * itself, since that one is already added first.
     */
    List<ApprovalCheck> getLatestApprovalChecksForAnyState(AbstractPage page);

    List<ApprovalCheck> getOldApprovalChecks(AbstractPage oldPage, PageState pageState);

    List<ApprovalCheck> getApprovalChecks(AbstractPage page, PageState pageState);

    List<ApprovalCheck> getLatestApprovalChecksStrict(AbstractPage page, PageState pageState);

    List<ApprovalCheck> getApprovalsPriorToLatestPublishedState(AbstractPage page, PageState pageState);

    List<ApprovalCheck> getAllApprovalChecksForState(ApprovalCheck[] checks, PageState pageState);

    void removeApprovalChecks(AbstractPage page);
}
