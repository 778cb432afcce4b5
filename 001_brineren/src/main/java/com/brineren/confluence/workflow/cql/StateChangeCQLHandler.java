/*
 * Date-range CQL handler for the "statechanged" field. It provides the sort and the range builder
 * used by the base date-range handler.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class StateChangeCQLHandler extends AbstractDateRangeFieldHandler
{
    public StateChangeCQLHandler()
    {
        super("statechanged");
    }

    protected SearchSort getSearchSort( SearchSort.Order order )
    {
        // Sorts as STRING, unlike the lastworkflowactivity and nextexpiration handlers, which sort
        // as LONG.
        return new FieldSort( "statechanged", SearchSort.Type.STRING, order );
    }


    protected DateRangeQuery.Builder newDateRangeBuilder()
    {
        // May return null when the reflective builder lookup fails.
        return DateRangeQueryHelper.createDateRangeQueryBuilder( "statechanged" );
    }
}
