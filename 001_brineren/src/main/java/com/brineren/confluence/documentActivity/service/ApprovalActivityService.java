package com.brineren.confluence.documentActivity.service;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

/**
 * The Approval Activity Service.
 *
 * This interface provides the methods to obtain the list of assigned users to approval historical records, and the
 * latest fully approved or fully rejected activity of an approval.
 */
public interface ApprovalActivityService {

    /**
     * Returns raw records for one content and approval, filtered by a single action subtype.
     */
    List<BaseActivityRecord> getApprovalAssignees(long contentId, String approvalName, String actionSubType);
    /**
     * The implementation returns null when no record is found or when mapping fails.
     */
    Activity getLatestFullyApproved(long contentId, String approvalName);
    Activity getLatestFullyRejected(long contentId, String approvalName);
}
