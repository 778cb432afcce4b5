/*
 * Obtains a DateRangeQuery.Builder for a named index field. It finds the static
 * newDateRangeQuery(String) method at run time and invokes it. The date-range CQL handlers all
 * create their builders this way.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.search.v2.query.DateRangeQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateRangeQueryHelper
{
    private static final Logger log = LoggerFactory.getLogger( DateRangeQueryHelper.class );

    // Calls DateRangeQuery.newDateRangeQuery reflectively; returns null if that fails
    public static DateRangeQuery.Builder createDateRangeQueryBuilder( String fieldName )
    {
        try
        {
            // The method is static, so invoke receives null as its target. An exception thrown
            // inside the method arrives wrapped as InvocationTargetException and is logged with
            // the other cases.
            Method newDateRangeQuery = DateRangeQuery.class.getMethod( "newDateRangeQuery", String.class );
            Object o = newDateRangeQuery.invoke( null, fieldName );

            return (DateRangeQuery.Builder) o;
        }
        catch ( NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e )
        {
            log.error( "Error trying to create DateRangeQuery.Builder", e );
        }

        return null;
    }
}
