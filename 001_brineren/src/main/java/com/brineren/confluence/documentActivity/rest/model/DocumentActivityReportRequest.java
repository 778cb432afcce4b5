package com.brineren.confluence.documentActivity.rest.model;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.workflow.model.document.activity.SortingOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body of the document activity report of the page view: the request fields of
 * DocumentActivityRequest, plus the moment to continue from (nextActivityTimestamp) that a previous
 * page of results returned.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentActivityReportRequest {
    private static final int DEFAULT_RESULTS_LIMIT = 100;

    private SortingOrder sorting;
    private InternalDocumentActivityQueryFilter filters;
    private int offset = 0;
    private int limit = DEFAULT_RESULTS_LIMIT;
    private Long nextActivityTimestamp;

    /**
     * A missing sorting becomes descending, newest activity first.
     */
    public InternalDocumentActivityQuery toQuery() {
        InternalDocumentActivityQuery query = new InternalDocumentActivityQuery();
        query.setFilters(this.filters);
        query.setOrder(this.sorting != null ? this.sorting : SortingOrder.desc);
        query.setOffset(this.offset);
        query.setLimit(this.limit);
        query.setNextActivityTimestamp(this.nextActivityTimestamp);
        return query;
    }
}
