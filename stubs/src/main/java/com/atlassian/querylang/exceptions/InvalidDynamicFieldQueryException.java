// Stand-in for the query language's error for a query on a dynamic field (such as a content property) that cannot be
// searched.
package com.atlassian.querylang.exceptions;

public class InvalidDynamicFieldQueryException extends QueryException {
    public InvalidDynamicFieldQueryException(String message) {
        super(message);
    }
}
