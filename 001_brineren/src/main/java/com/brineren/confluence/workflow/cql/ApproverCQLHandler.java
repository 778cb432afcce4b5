/*
 * Maps the CQL field "approver" to ApproverQuery searches on the raw value. The set form allows
 * only IN and NOT IN and builds one query per distinct value, combined through CQLHandler. The
 * equality form allows only = and != and builds a single query. The operator is not stored in the
 * query; it travels in the expression data handed to the wrapper.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.ApproverQuery;

import java.util.HashSet;
import java.util.Set;

public class ApproverCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper>
{

    protected ApproverCQLHandler()
    {
        super("approver");
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        
        // The base handler rejects any operator outside this set before a query is built.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        // Example: IN ("jo", "kim", "jo") yields two ApproverQuery objects, one for "jo" and one
        // for "kim".
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, value -> new ApproverQuery( value ));
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }
    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        // The value is used as given, with no case conversion.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        return V2FieldHandlerHelper.wrapV2Search(new ApproverQuery( value ), expressionData);
    }
}
