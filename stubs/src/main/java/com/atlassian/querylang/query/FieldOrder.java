// Stand-in for the query language's order of results by a field.
package com.atlassian.querylang.query;

public interface FieldOrder {
}
