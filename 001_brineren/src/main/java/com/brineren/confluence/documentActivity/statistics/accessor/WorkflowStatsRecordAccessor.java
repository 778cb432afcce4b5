/*
 * Contract for searching detail records for workflow statistics using the given search criteria.
 */
package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.List;

public interface WorkflowStatsRecordAccessor {
    List<BaseActivityDetailsRecord> search(WorkflowStatsSearchCriteria criteria);
}
