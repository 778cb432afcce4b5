/*
 * Turns an approval name in the criteria into a where fragment matching detail rows whose type is
 * the approval-name type and whose value equals that name.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.cloud.migration.entity.domain.ActionDetail;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import java.util.Arrays;
import java.util.Objects;

import net.java.ao.Query;

public class ApprovalNameFilterBuilder implements WorkflowStatsFilterBuilder {
    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {

        if (!Objects.isNull(criteria) && !Objects.isNull(criteria.getApprovalName())){
            StringBuilder clause = new StringBuilder();
            clause.append("detail").append(".TYPE = ?").append(" AND ").append("detail").append(".VALUE = ? ");
            // Params follow placeholder order: the approval-name type value first, then the name
            // itself.
            return Query.select().where(clause.toString(), Arrays.asList(ActionDetail.Type.APPROVAL_NAME.getValue(), criteria.getApprovalName()).toArray());
        }

      // A null criteria or a null approval name means no filter, signalled by null.
      return null;
    }
}
