/*
 * Persists approval checks per page as three separate lists, each with its own get, save and
 * remove: the latest checks, the checks before the last final state, and the full set. It also
 * keeps a final approval check id, which can be cleared, and a flag marking attachment ids as
 * migrated, which has a setter but no way to unset it.
 */
package com.brineren.confluence.workflow.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.model.ApprovalCheck;

public interface ApprovalCheckDao
{

    ApprovalCheck[] getLatestApprovalChecks(AbstractPage page);

    void saveLatestApprovalChecks(AbstractPage page, ApprovalCheck[] latestApprovalChecks);

    void removeLatestApprovalChecks(AbstractPage page);

    ApprovalCheck[] getApprovalChecksBeforeLastFinalState(AbstractPage page);

    void saveApprovalChecksBeforeLastFinalState(AbstractPage page, ApprovalCheck[] approvalChecks);

    void removeApprovalChecksBeforeLastFinalState(AbstractPage page);

    ApprovalCheck[] getApprovalChecks(AbstractPage page);

    void saveApprovalChecks(AbstractPage page, ApprovalCheck[] approvalChecks);

    void removeApprovalChecks(AbstractPage page);

    void setFinalApprovalCheckId(AbstractPage page, int approvalCheckId);

    Integer getFinalApprovalCheckId(AbstractPage page);

    void clearFinalApprovalId(AbstractPage page);

    boolean isAttachmentIDsMigrated(AbstractPage page);

    void setAttachmentIDsMigrated(AbstractPage page);
}
