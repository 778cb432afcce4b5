/*
 * Restricts approval activity to rows whose joined detail record is an approval-name entry holding
 * the requested name; null criteria or a null name yield null, so the filter is skipped.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.approvals;

import com.brineren.confluence.cloud.migration.entity.domain.ActionDetail;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;

import java.util.Arrays;
import java.util.Objects;

import net.java.ao.Query;

public class ApprovalNameFilterBuilder implements ApprovalFilterBuilder {

    @Override
    public Query build(ApprovalActivitySearchCriteria query) {

        if (Objects.isNull(query) || Objects.isNull(query.getApprovalName())){
            return null;
        }

        StringBuilder clause = new StringBuilder();

        clause.append("detail").append(".TYPE = ?")
            .append(" AND ")
            .append("detail").append(".VALUE = ? ");

        // Parameter order matches the clause: the approval-name type value first, then the name.
        return Query.select().where(
            clause.toString(),
            Arrays.asList(ActionDetail.Type.APPROVAL_NAME.getValue(), query.getApprovalName()).toArray()
        );
    }
}
