// Stand-in for the CQL base of a date field: a comparison with a date becomes a date range query built by the
// subclass's builder, and ordering uses the subclass's sort.
package com.atlassian.confluence.plugins.cql.spi.fields;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.querylang.exceptions.QueryException;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.DateTimeFieldHandler;
import com.atlassian.querylang.fields.expressiondata.DateExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.util.Date;

public abstract class AbstractDateRangeFieldHandler extends BaseFieldHandler implements DateTimeFieldHandler<V2SearchQueryWrapper> {

    protected AbstractDateRangeFieldHandler(String fieldName) {
        super(fieldName, true);
    }

    protected abstract SearchSort getSearchSort(SearchSort.Order order);

    protected abstract DateRangeQuery.Builder newDateRangeBuilder();

    @Override
    public V2SearchQueryWrapper build(DateExpressionData expressionData, Date value) {
        DateRangeQuery.Builder builder = newDateRangeBuilder();
        if (builder == null) {
            throw new QueryException("the date field " + getFieldName() + " cannot be searched");
        }
        switch (expressionData.getOperator()) {
            case LESS_THAN:
                builder.toDate(value).includeTo(false);
                break;
            case LESS_THAN_OR_EQUALS:
                builder.toDate(value).includeTo(true);
                break;
            case GREATER_THAN:
                builder.fromDate(value).includeFrom(false);
                break;
            case GREATER_THAN_OR_EQUALS:
                builder.fromDate(value).includeFrom(true);
                break;
            default:
                builder.fromDate(value).toDate(value).includeFrom(true).includeTo(true);
        }
        return V2FieldHandlerHelper.wrapV2Search(builder.build(), expressionData);
    }

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        return new V2SearchSortWrapper(getSearchSort(V2SearchSortWrapper.convertOrder(direction)));
    }
}
