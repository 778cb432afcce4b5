// Stand-in for the query language's error for a query that cannot be run: bad syntax, an unknown field or an
// operator the field does not accept.
package com.atlassian.querylang.exceptions;

public class QueryException extends RuntimeException {
    public QueryException(String message) {
        super(message);
    }
}
