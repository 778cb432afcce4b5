/*
 * Holds the JSON body of a document-activity query (sort order, filters, offset, limit) and turns
 * it into a DocumentActivityQuery through toQuery. Lombok supplies the accessors, builder and
 * constructors, and JAXB binds the class through those properties.
 */
package com.brineren.confluence.documentActivity.rest.model;

import com.brineren.workflow.model.document.activity.DocumentActivityQuery;
import com.brineren.workflow.model.document.activity.SortingOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
@ApiModel(description = "This is the specification of the requested data.")
public class DocumentActivityRequest {
    private static final int DEFAULT_RESULTS_LIMIT = 100;

    @ApiModelProperty(value = "The order for the sorting of activities, ascending or descending on the moment they occurred", example = "desc")
    private SortingOrder sorting;
    @ApiModelProperty(value = "Fields to be used for filtering results.")
    private DocumentActivityQueryScopeFilter filters;

    @ApiModelProperty(value = "Offset used to paginate results within a certain query.", example = "0")
    private int offset = 0;

    @ApiModelProperty(value = "Limits the maximum amount of activities retrieved.", example = "100")
    private int limit = DEFAULT_RESULTS_LIMIT;

    /**
     * Passes filters, offset and limit through unchanged, with filters passed even when null. Only
     * sorting gets a fallback, so a body without sorting is queried in desc order.
     */
    public DocumentActivityQuery toQuery() {
        DocumentActivityQuery query = new DocumentActivityQuery();
        query.setLimit(DEFAULT_RESULTS_LIMIT);
        query.setFilters(this.filters);
        query.setOrder(this.sorting != null ? this.sorting : SortingOrder.desc);
        query.setOffset(this.offset);
        query.setLimit(this.limit);
        return query;
    }
}
