/*
 * Maps the CQL field "pagestate" to PageStateQuery searches on lower-cased values and also
 * supports ordering. IN and NOT IN build one query per distinct value, combined through
 * CQLHandler. = and != build a single query. buildOrder sorts on a separate name field rather than
 * on the searched field.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;
import com.brineren.confluence.workflowreports.search.PageStateQuery;

import java.util.HashSet;
import java.util.Set;

public class PageStateCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {
    protected PageStateCQLHandler() {
        super("pagestate", true);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        // Only IN and NOT IN pass; other operators are rejected by the base handler before any
        // query exists.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        // Deduplication happens on the raw values before lower-casing, so "Draft" and "draft" each
        // produce a query for "draft".
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, value -> new PageStateQuery( convertQuery( value ) ));
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        // Example: pagestate = "Approved" searches for "approved".
        return V2FieldHandlerHelper.wrapV2Search(new PageStateQuery( convertQuery( value ) ), expressionData);
    }

    /**
     * Uses the JVM default locale for lower-casing.
     */
    protected String convertQuery( String query )
    {
        return query.toLowerCase();
    }

    public FieldOrder buildOrder( OrderDirection direction )
    {
        // Ordering uses the index field pagestateName as a STRING sort. The CQL direction is
        // converted to a search order before being wrapped.
        FieldSort sort = new FieldSort( "pagestateName", SearchSort.Type.STRING, V2SearchSortWrapper.convertOrder( direction ) );
        return new V2SearchSortWrapper( sort );
    }
}
