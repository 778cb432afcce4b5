/*
 * Maps the CQL field "awphasworkflow" to HasWorkflowQuery searches on lower-cased values. IN and
 * NOT IN build one query per distinct value, joined through CQLHandler. = and != build a single
 * query. The operator itself reaches the search only through the expression data given to the
 * wrapper.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.HasWorkflowQuery;

import java.util.HashSet;
import java.util.Set;

public class HasWorkflowCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper>
{
    protected HasWorkflowCQLHandler()
    {
        super("awphasworkflow");
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        // Only IN and NOT IN pass here; the base handler rejects the rest.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        // Values are deduplicated before this lower-casing, so "TRUE" and "true" both reach the
        // mapper and each yields a query for "true".
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, value -> new HasWorkflowQuery( convertQuery( value ) ) );
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        return V2FieldHandlerHelper.wrapV2Search(new HasWorkflowQuery( convertQuery( value ) ), expressionData);
    }

    /**
     * Uses toLowerCase() without a locale, so the JVM default locale applies; "True" becomes
     * "true", matching the id the hasWorkflow autocomplete returns.
     */
    protected String convertQuery( String query )
    {
        return query.toLowerCase();
    }
}
