/*
 * Contract for fetching detail records for approval statistics, narrowed by the given search
 * criteria.
 */
package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.List;

public interface WorkflowApprovalStatsRecordAccessor {
    List<BaseActivityDetailsRecord> getApprovalStatsRecords(WorkflowStatsSearchCriteria criteria);
}
