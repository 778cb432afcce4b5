/*
 * Restricts approval activity to one page by matching activity.PAGE_ID against the criteria's
 * content id; returns null, and so adds no filter, when the criteria or the id is null.
 */
package com.brineren.confluence.documentActivity.ao.accesor.builder.approvals;

import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.java.ao.Query;

public class ContentFilterBuilder implements ApprovalFilterBuilder {

    @Override
    public Query build(ApprovalActivitySearchCriteria query) {

        if(Objects.isNull(query) || Objects.isNull(query.getContentId())){
            return null;
        }

        List<Object> values = new ArrayList<>();
        String clause = "activity.PAGE_ID  = ? ";
        values.add(query.getContentId());
        return Query.select().where(
            clause,
            values.toArray()
        );
    }
}
