package com.brineren.confluence.documentActivity.service.model;

import com.brineren.workflow.model.document.activity.DocumentActivityQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The service's form of a document activity query: its filters are an
 * {@link InternalDocumentActivityQueryFilter}, and a page of results may start at the moment of the
 * next activity (a cursor) instead of at an offset. Defaults: newest first, offset 0, limit 100.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class InternalDocumentActivityQuery extends DocumentActivityQuery {

    /**
     * Moment (epoch milliseconds) of the first activity wanted, or null to start from the offset.
     */
    private Long nextActivityTimestamp;

    /**
     * The filters, or null when none were set. Filters of any other type fail here.
     */
    @Override
    public InternalDocumentActivityQueryFilter getFilters() {
        return (InternalDocumentActivityQueryFilter) super.getFilters();
    }
}
