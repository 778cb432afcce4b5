// Stand-in for the Reporting plugin's failure of a report query.
package net.customware.reporting.core.query;

public class QueryException extends Exception {
    public QueryException(String message) {
        super(message);
    }
}
