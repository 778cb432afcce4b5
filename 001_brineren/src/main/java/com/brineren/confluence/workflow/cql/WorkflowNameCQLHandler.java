/*
 * Turns CQL conditions on a workflow name into Confluence v2 search queries and sort orders.
 * Equality and set conditions each lower-case every value and wrap it in a WorkflowNameQuery. Set
 * conditions then join the per-value queries through CQLHandler.joinSingleValueQueries. In both
 * cases V2FieldHandlerHelper wraps the result together with the expression, which carries the
 * operator.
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
import com.brineren.confluence.workflowreports.search.WorkflowNameQuery;

import java.util.HashSet;
import java.util.Set;

public class WorkflowNameCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper>
{

    protected WorkflowNameCQLHandler()
    {
        // The handler is registered under this CQL field name, while buildOrder sorts on a
        // different index field, "workflowname".
        super("workflownamehash", true);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData setExpressionData, Iterable<String> values)
    {
        // Operators other than IN and NOT_IN are rejected by validateSupportedOp before any query
        // is built. The query itself is the same for both operators; the operator travels in
        // setExpressionData.
        validateSupportedOp(setExpressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        SearchQuery searchQuery = CQLHandler.joinSingleValueQueries(values, value -> new WorkflowNameQuery(convertQuery(value)));
        return V2FieldHandlerHelper.wrapV2Search(searchQuery, setExpressionData);
    }

    protected String convertQuery(String query)
    {
        // Both build methods route their values through here, so "Review" and "review" produce the
        // same query; toLowerCase() without an argument uses the JVM default locale.
        return query.toLowerCase();
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData equalityExpressionData, String value)
    {
        validateSupportedOp(equalityExpressionData.getOperator(), new HashSet<>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        return V2FieldHandlerHelper.wrapV2Search(new WorkflowNameQuery(convertQuery(value)), equalityExpressionData);
    }

    public FieldOrder buildOrder(OrderDirection direction)
    {
        return new V2SearchSortWrapper(new FieldSort("workflowname", SearchSort.Type.STRING, V2SearchSortWrapper.convertOrder(direction)));
    }
}
