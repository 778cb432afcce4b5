/*
 * Maps the CQL field "taskAssignee" to TaskAssigneeQuery searches on the raw value. The set form
 * accepts IN and NOT IN and builds one query per distinct value, joined through CQLHandler. The
 * equality form accepts = and != and builds a single query. The query holds only the value; the
 * operator stays with the expression data passed to the wrapper.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.TaskAssigneeQuery;

import java.util.HashSet;
import java.util.Set;

public class TaskAssigneeCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper>
{

    protected TaskAssigneeCQLHandler()
    {
        super( "taskAssignee" );
    }

    @Override
    public V2SearchQueryWrapper build( SetExpressionData expressionData, Iterable<String> values )
    {
        // Any other operator is rejected by the base handler before a query is built.
        validateSupportedOp( expressionData.getOperator(), new HashSet<>( Set.of( SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN ) ) );
        // Duplicate values collapse first, so IN ("a", "b", "a") produces queries for "a" and "b"
        // only.
        SearchQuery query = CQLHandler.joinSingleValueQueries( values, TaskAssigneeQuery::new );
        return V2FieldHandlerHelper.wrapV2Search( query, expressionData );
    }


    @Override
    public V2SearchQueryWrapper build( EqualityExpressionData expressionData, String value )
    {
        validateSupportedOp( expressionData.getOperator(), new HashSet<>( Set.of( EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS ) ) );
        // The value goes in unchanged, without the lower-casing the pagestate handler applies.
        return V2FieldHandlerHelper.wrapV2Search( new TaskAssigneeQuery( value ), expressionData );
    }

}
