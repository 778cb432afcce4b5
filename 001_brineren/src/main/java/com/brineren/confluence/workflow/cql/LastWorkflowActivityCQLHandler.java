/*
 * Date-range CQL handler for the "lastworkflowactivity" field. It supplies the sort and the range
 * builder that the base date-range handler works with.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class LastWorkflowActivityCQLHandler extends AbstractDateRangeFieldHandler
{
    protected LastWorkflowActivityCQLHandler()
    {
        super("lastworkflowactivity");
    }

    protected SearchSort getSearchSort( SearchSort.Order order )
    {
        // Sorts numerically as LONG, unlike statechanged, which sorts as STRING.
        return new FieldSort( "lastworkflowactivity", SearchSort.Type.LONG, order );
    }


    protected DateRangeQuery.Builder newDateRangeBuilder()
    {
        // Returns null if the reflective builder lookup fails.
        return DateRangeQueryHelper.createDateRangeQueryBuilder( "lastworkflowactivity" );
    }
}
