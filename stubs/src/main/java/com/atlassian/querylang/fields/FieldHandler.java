// Stand-in for the query language's field handler: a field that CQL queries may name, and whether it can be ordered
// by.
package com.atlassian.querylang.fields;

public interface FieldHandler {
    String getFieldName();

    boolean isOrderSupported();
}
